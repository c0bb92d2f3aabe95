/*
 * Adds a lazy-list item, shown only while "stars" is in visibleSections, that holds a 140 by 100
 * dp rounded box with a purple-to-dark gradient and a yellow star icon centred in it. Both the box
 * and the 64 dp icon carry shadows: the box's is tinted with glowColor, and the icon's uses
 * translucent yellow on a circular outline. Like the other sections, the item fades in while
 * sliding up from a fixed 20-pixel offset.
 */
package com.melvirio.facialanalysis.ui.screens.onboarding

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * The box's vertical gradient has no explicit start or end, so it spreads its three colours evenly
 * over the 100 dp height: LightPurple at 0.8 alpha at the top, 0.4 alpha at 50 dp, and nearly
 * opaque InvertedBlack at the bottom edge.
 */
@Composable
fun LazyItemScope.StarsSection(
    visibleSections: MutableState<Set<String>>
) {
    // Stars visualization
    AnimatedVisibility(
        visible = "stars" in visibleSections.value,
        enter = fadeIn() +
                slideInVertically(initialOffsetY = { 20 }),
    ) {
        // Rectangular container for the star (not fully rounded)
        Box(
            modifier = Modifier
                .size(width = 140.dp, height = 100.dp)
                .background(
                    Brush.verticalGradient(
                        colors = listOf(
                            LightPurple.copy(alpha = 0.8f),
                            LightPurple.copy(alpha = 0.4f),
                            InvertedBlack.copy(alpha = 0.95f)
                        )
                    ),
                    RoundedCornerShape(16.dp) // Less rounded, more rectangular
                )
                .shadow(
                    elevation = 8.dp,
                    shape = RoundedCornerShape(16.dp),
                    spotColor = glowColor
                ),
            contentAlignment = Alignment.Center
        ) {
            // Star icon in the center
            Icon(
                imageVector = Icons.Default.Star,
                contentDescription = "Star",
                modifier = Modifier
                    .size(64.dp)
                    .shadow(
                        elevation = 12.dp,
                        shape = CircleShape,
                        spotColor = Color.Yellow.copy(alpha = 0.9f)
                    ),
                tint = Color.Yellow
            )
        }
    }
}
