/*
 * Adds a lazy-list item showing a gradient card with two centred lines of text about the analysis,
 * visible only while the string "percentile" is in visibleSections. Because visibleSections.value
 * is read inside the composable, the card appears or hides whenever that set is replaced, and the
 * key must match exactly. On entering, the card fades in while sliding up from 20 pixels below its
 * resting place, since the offset lambda returns a fixed 20 whatever the item's height.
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
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun LazyItemScope.PercentileSection(
    visibleSections: MutableState<Set<String>>,
            ) {
    // Highlight that this is face-only too
    AnimatedVisibility(
        visible = "percentile" in visibleSections.value,
        enter = fadeIn() +
                slideInVertically(initialOffsetY = { 20 })
    ) {
        // Modifier order matters here: the gradient is painted before the 24 dp padding, so the
        // padding sits inside the coloured, 20 dp rounded area rather than around it.
        Column(
            modifier = Modifier
        .fillMaxWidth()
        .background(
            Brush.horizontalGradient(
                colors = listOf(SecondaryStart.copy(alpha = 0.3f), SecondaryEnd.copy(alpha = 0.3f))
            ),
            RoundedCornerShape(20.dp)
        )
        .padding(24.dp),
    verticalArrangement = Arrangement.spacedBy(16.dp),
    horizontalAlignment = Alignment.CenterHorizontally
) {
    Text(
        text = "Lumora focuses entirely on your facial structure.",
        style = MaterialTheme.typography.bodyLarge,
        color = textSecondary,
        fontWeight = FontWeight.Medium
    )
    Text(
        text = "Every conclusion is anchored to comparable anthropometric standards.",
        style = MaterialTheme.typography.bodyMedium,
        color = textPrimary,
        fontStyle = FontStyle.Italic
    )
}
    }
}
