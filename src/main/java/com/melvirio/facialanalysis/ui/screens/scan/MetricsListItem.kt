/*
 * Supplies the content of one lazy-list row. The index picks a MetricInfo, whose key finds the
 * measured value, and the row is highlighted when its key equals the selected key.
 */
package com.melvirio.facialanalysis.ui.screens.scan

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class MetricsListItem(
    private val items: List<MetricInfo>,
    private val metrics: Map<String, Double>,
    private val selectedMetricKey: String?,
    private val onMetricSelected: (MetricInfo) -> Unit
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val info = items[index]
        // The value is null when the map has no entry for this key, and MetricRow receives that
        // null.
        val value = metrics[info.key]
        // The delay grows by 80 per row, so index 3 gets 240.
        val animDelay = index * 80
        val isHighlighted = selectedMetricKey == info.key
        // Keyed on the callback and info, so the click lambda is rebuilt only when one of them
        // changes.
        val onClick = remember(onMetricSelected, info) { { onMetricSelected(info) } }

        MetricRow(info, value, animDelay, isHighlighted, onClick)
    }
}
