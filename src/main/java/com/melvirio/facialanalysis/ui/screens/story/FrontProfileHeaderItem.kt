/*
 * Renders the front-profile section header as a lazy list item by passing two fixed strings to
 * ReportSectionHeader.
 */
package com.melvirio.facialanalysis.ui.screens.story

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** Front profile */
internal object FrontProfileHeaderItem {
    @Composable
    fun LazyItemScope.Content() {
        ReportSectionHeader("FRONT PROFILE", "Frontal geometry")
    }
}
