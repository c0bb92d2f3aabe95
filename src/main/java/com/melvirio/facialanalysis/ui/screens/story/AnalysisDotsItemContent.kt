/*
 * Wraps a page position and a completion callback in a composable lazy-list item that renders
 * PageDotsRow. invoke forwards all four values unchanged and never uses the LazyItemScope it
 * receives.
 */
package com.melvirio.facialanalysis.ui.screens.story

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * `LazyListScope.item` block of ReportPage2Analysis showing the page dots row.
 */
internal class AnalysisDotsItemContent(
    private val currentPage: Int,
    private val totalPages: Int,
    private val isHistoryView: Boolean,
    private val onComplete: () -> Unit
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // The values are fixed when the instance is built, so showing another page needs a new
        // instance.
        PageDotsRow(
            currentPage = currentPage,
            totalPages = totalPages,
            isHistoryView = isHistoryView,
            onComplete = onComplete
        )
    }
}
