/*
 * Holds page-3 navigation state and callbacks so that a lazy list item can render PageNavRow with
 * them.
 */
package com.melvirio.facialanalysis.ui.screens.story

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

// Page 3 (metrics): navigation row shown as a list item.

internal class ReportPage3MetricsPageNav(
    private val currentPage: Int,
    private val totalPages: Int,
    private val onNext: () -> Unit,
    private val onComplete: () -> Unit,
) {
    @Composable
    fun invoke(scope: LazyItemScope) {
        // Passes the values from construction through unchanged, so the row shows only the page
        // state this instance was built with.
        PageNavRow(currentPage, totalPages, onNext, onComplete)
    }
}
