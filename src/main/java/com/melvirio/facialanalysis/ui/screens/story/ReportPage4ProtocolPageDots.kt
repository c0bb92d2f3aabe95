package com.melvirio.facialanalysis.ui.screens.story

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

// Page 4 (protocol): page dots row shown as a list item.

internal class ReportPage4ProtocolPageDots(
    private val currentPage: Int,
    private val totalPages: Int,
    private val isHistoryView: Boolean,
    private val onComplete: () -> Unit,
) {
    @Composable
    fun invoke(scope: LazyItemScope) {
        // All four values go unchanged to PageDotsRow; unlike the metrics navigation row, no
        // onNext callback exists here.
        PageDotsRow(currentPage, totalPages, isHistoryView, onComplete)
    }
}
