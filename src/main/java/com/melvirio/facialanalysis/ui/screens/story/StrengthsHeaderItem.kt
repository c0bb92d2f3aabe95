/*
 * Renders the strengths section header as a lazy list item by passing two fixed strings to
 * ReportSectionHeader.
 */
package com.melvirio.facialanalysis.ui.screens.story

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** Strengths */
internal object StrengthsHeaderItem {
    @Composable
    fun LazyItemScope.Content() {
        ReportSectionHeader("YOUR STRENGTHS", "What you've got")
    }
}
