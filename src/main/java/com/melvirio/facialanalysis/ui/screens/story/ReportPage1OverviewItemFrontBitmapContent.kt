/*
 * Draws a 155 by 200 dp front-profile card: a rounded frame with a gold border that holds either
 * the given bitmap or a bundled placeholder image, with a darkening gradient laid over whichever
 * image is shown.
 */
package com.melvirio.facialanalysis.ui.screens.story

import android.graphics.Bitmap
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.melvirio.facialanalysis.R
import com.melvirio.facialanalysis.ui.theme.ascensionSurface
import com.melvirio.facialanalysis.ui.theme.goldDark
import com.melvirio.facialanalysis.ui.theme.goldLight

internal class ReportPage1OverviewItemFrontBitmapContent(
    private val frontBitmap: Bitmap?,
) {
    /**
     * Clip comes before border and background, so the surface fill and everything inside are cut
     * to the 16 dp corners. The border uses the same shape, so its outline matches the clip.
     */
    @Composable
    operator fun invoke(it: AnimatedVisibilityScope) = Box(
        modifier = Modifier
            .size(155.dp, 200.dp)
            .clip(RoundedCornerShape(16.dp))
            .border(
                width = 1.5.dp,
                brush = Brush.linearGradient(listOf(goldLight, goldDark, goldLight)),
                shape = RoundedCornerShape(16.dp),
            )
            .background(ascensionSurface),
        contentAlignment = Alignment.TopStart,
    ) {
        // A null bitmap falls through to the bundled drawable, so the card always shows an image.
        if (frontBitmap != null) {
            // Keyed on the bitmap, so the immutable ARGB_8888 copy is made once per bitmap
            // instance instead of on every recomposition. If copy returns null, the original
            // bitmap is used instead.
            val bmp = remember(frontBitmap) {
                frontBitmap.copy(
                    Bitmap.Config.ARGB_8888,
                    false,
                ) ?: frontBitmap
            }
            // Crop scales the image to cover the whole card and trims whichever side overflows.
            Image(
                bitmap = bmp.asImageBitmap(),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        } else {
            // Uses the same fill and Crop scaling as the bitmap branch, so the placeholder
            // occupies the card exactly as a real photo would.
            Image(
                painter = painterResource(R.drawable.front_profile),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        }
        // Declared last, so it paints over either image: transparent at the top, fading to 20%
        // black at the bottom.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    brush = Brush.verticalGradient(
                        colors = listOf(Color.Transparent, Color.Black.copy(0.2f)),
                    ),
                ),
        )
    }
}
