package com.melvirio.facialanalysis.ui.screens.story

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

// Renders one metric row; a missing value is shown as 0.0.
class ReportPage3MetricsRow(
    private val items: List<Pair<String, Double?>>,
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val (label, value) = items[index]
        // A null value renders as 0.0, so missing and zero metrics look identical.
        MetricReportRow(label, value ?: 0.0)
    }
}
