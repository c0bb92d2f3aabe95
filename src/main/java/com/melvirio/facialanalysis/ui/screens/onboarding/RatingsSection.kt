/*
 * Adds a lazy-list item with a translucent white card of three RatingRowExample rows, fixed at 69,
 * 60 and 40, visible only while "ratings" is in visibleSections. It enters with the same fade plus
 * 20-pixel upward slide used by the sibling sections.
 */
package com.melvirio.facialanalysis.ui.screens.onboarding

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun LazyItemScope.RatingsSection(
    visibleSections: MutableState<Set<String>>
) {
    // Ratings breakdown
    AnimatedVisibility(
        visible = "ratings" in visibleSections.value,
        enter = fadeIn() +
                slideInVertically(initialOffsetY = { 20 }),
    ) {
        // The 8 dp vertical padding comes before the background, so it leaves clear space above
        // and below the card, while the 20 dp padding after it insets the rows inside the white
        // area.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 8.dp)
                .background(
                    Color.White.copy(alpha = 0.85f),
                    RoundedCornerShape(16.dp)
                )
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // Each row takes the full width, and the column's spacedBy arrangement puts 16 dp
            // between rows.
            RatingRowExample(
                label = "Masculinity",
                score = "69",
                modifier = Modifier.fillMaxWidth()
            )
            
            RatingRowExample(
                label = "Harmony",
                score = "60",
                modifier = Modifier.fillMaxWidth()
            )
            
            RatingRowExample(
                label = "Dimorphism",
                score = "40",
                modifier = Modifier.fillMaxWidth()
            )
        }
    }
}
