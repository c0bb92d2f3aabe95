/*
 * Draws one row of a lazy scan list as a composable function object: for an index it shows that
 * scan's card followed by an 18 dp spacer.
 */
package com.melvirio.facialanalysis.ui.screens.home

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.melvirio.facialanalysis.data.database.ScanHistory

internal class ScanItemContent(
    private val items: List<ScanHistory>,
    private val onScanClick: (ScanHistory) -> Unit,
    private val scanToDelete: MutableState<ScanHistory?>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or this lookup throws.
        val history = items[index]
        ScanHistoryCard(
            scan = history,
            onClick = { onScanClick(history) },
            onDelete = { scanToDelete.value = history }
        )
        Spacer(Modifier.height(18.dp))
    }
}
