/*
 * Replays a captured page position, history flag and completion callback into PageDotsRow when a
 * list item is composed.
 */
package com.melvirio.facialanalysis.ui.screens.story

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class ReportPage1OverviewItemPageDots(
    private val currentPage: Int,
    private val totalPages: Int,
    private val isHistoryView: Boolean,
    private val onComplete: () -> Unit,
) {
    /**
     * The item scope is ignored, and only the captured values reach PageDotsRow.
     */
    @Composable
    operator fun invoke(it: LazyItemScope) = PageDotsRow(
        currentPage = currentPage,
        totalPages = totalPages,
        isHistoryView = isHistoryView,
        onComplete = onComplete,
    )
}
