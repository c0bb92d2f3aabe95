/*
 * Adapts PageNavRow to the item signature of a lazy list. It passes the current page, page count
 * and both navigation callbacks through unchanged, and leaves the LazyItemScope argument unused.
 */
package com.melvirio.facialanalysis.ui.screens.story

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * `LazyListScope.item` block of ReportPage2Analysis showing the page navigation row.
 */
internal class PageNavItemContent(
    private val currentPage: Int,
    private val totalPages: Int,
    private val onNext: () -> Unit,
    private val onComplete: () -> Unit
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        PageNavRow(
            currentPage = currentPage,
            totalPages = totalPages,
            onNext = onNext,
            onComplete = onComplete
        )
    }
}
