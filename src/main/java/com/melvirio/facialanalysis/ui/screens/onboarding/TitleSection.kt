/*
 * Adds a lazy-list item with a bold, centred headline, shown only while "title" is in
 * visibleSections, that enters with a fade plus a 20-pixel upward slide.
 */
package com.melvirio.facialanalysis.ui.screens.onboarding

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign

@Composable
fun LazyItemScope.TitleSection(
    visibleSections: MutableState<Set<String>>
) {
    // Title
    AnimatedVisibility(
        visible = "title" in visibleSections.value,
        enter = fadeIn() +
                slideInVertically(initialOffsetY = { 20 }),
    ) {
        // The wording is fixed here, while the size comes from the theme's headlineMedium and the
        // colour from the shared textPrimary value.
        Text(
            text = "Time to see the truth, Sir.",
            style = MaterialTheme.typography.headlineMedium,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            color = textPrimary
        )
    }
}
