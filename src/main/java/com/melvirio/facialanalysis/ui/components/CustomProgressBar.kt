/*
 * Draws a 6 dp progress bar as two nested boxes: a translucent white track, and a gradient fill
 * whose width is the clamped progress fraction of the track's width.
 */
package com.melvirio.facialanalysis.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.melvirio.facialanalysis.ui.theme.ascensionOrange
import com.melvirio.facialanalysis.ui.theme.ascensionYellow

/**
 * Thin rounded track filled from the start to progress (0 to 1) with the yellow to orange
 * gradient.
 */
@Composable
fun CustomProgressBar(
    progress: Float,
    modifier: Modifier = Modifier
) {
    // The caller's modifier sets the width; 3 dp corners on a 6 dp height make both ends fully
    // round.
    Box(
        modifier = modifier
            .height(6.dp)
            .background(Color.White.copy(alpha = 0.15f), RoundedCornerShape(3.dp))
    ) {
        // Clamping keeps fillMaxWidth in range: 0.5 fills half the track, 1.3 fills all of it, and
        // -0.2 gives a zero-width fill.
        Box(
            modifier = Modifier
                .fillMaxWidth(progress.coerceIn(0f, 1f))
                .fillMaxHeight()
                .background(
                    Brush.horizontalGradient(listOf(ascensionYellow, ascensionOrange)),
                    RoundedCornerShape(3.dp)
                )
        )
    }
}
