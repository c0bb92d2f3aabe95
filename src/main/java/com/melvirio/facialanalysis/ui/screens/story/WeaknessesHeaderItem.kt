/*
 * Renders the areas-to-improve section header as a lazy list item by passing two fixed strings to
 * ReportSectionHeader.
 */
package com.melvirio.facialanalysis.ui.screens.story

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** Weaknesses */
internal object WeaknessesHeaderItem {
    @Composable
    fun LazyItemScope.Content() {
        ReportSectionHeader("AREAS TO IMPROVE", "Your targets")
    }
}
