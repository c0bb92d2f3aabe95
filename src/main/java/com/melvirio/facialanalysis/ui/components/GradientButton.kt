/*
 * Material Button with transparent container colours whose only content is a gradient box filling
 * it; the Button keeps click handling, ripple and the enabled state, while the box draws the
 * colours and label. Disabling dims the box to 40% rather than relying on Material's disabled
 * colours.
 */
package com.melvirio.facialanalysis.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melvirio.facialanalysis.ui.theme.ascensionOrange
import com.melvirio.facialanalysis.ui.theme.ascensionYellow

/**
 * Full-width primary button with a yellow to orange gradient. When disabled it is dimmed and
 * ignores taps.
 */
@Composable
fun GradientButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true
) {
    // Zero content padding and a transparent container in both states let the inner gradient cover
    // the whole 56 dp button instead of sitting inside Material's default padding and fill.
    Button(
        onClick = onClick,
        modifier = modifier
            .fillMaxWidth()
            .height(56.dp),
        enabled = enabled,
        shape = RoundedCornerShape(16.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = Color.Transparent,
            disabledContainerColor = Color.Transparent
        ),
        contentPadding = PaddingValues(0.dp)
    ) {
        // alpha comes before background in the chain, so the gradient and the label inside both
        // drop to 40% when disabled.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .alpha(if (enabled) 1f else 0.4f)
                .background(
                    Brush.horizontalGradient(listOf(ascensionYellow, ascensionOrange)),
                    RoundedCornerShape(16.dp)
                ),
            contentAlignment = Alignment.Center
        ) {
            // The explicit black overrides the Button's content colour, so the label stays black
            // in both states and only the box alpha dims it.
            Text(
                text = text,
                color = Color.Black,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}
