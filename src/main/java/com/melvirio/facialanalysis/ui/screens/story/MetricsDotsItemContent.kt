/*
 * Wraps a page position and a completion callback in a composable lazy-list item that renders
 * PageDotsRow. invoke passes them through unchanged and ignores the LazyItemScope argument.
 */
package com.melvirio.facialanalysis.ui.screens.story

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * `LazyListScope.item` block of ReportPage3Metrics showing the page dots row.
 */
internal class MetricsDotsItemContent(
    private val currentPage: Int,
    private val totalPages: Int,
    private val isHistoryView: Boolean,
    private val onComplete: () -> Unit
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // The fields are read-only, so a page change needs a freshly built instance.
        PageDotsRow(
            currentPage = currentPage,
            totalPages = totalPages,
            isHistoryView = isHistoryView,
            onComplete = onComplete
        )
    }
}
