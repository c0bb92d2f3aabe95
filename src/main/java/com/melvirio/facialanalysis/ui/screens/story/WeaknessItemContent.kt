package com.melvirio.facialanalysis.ui.screens.story

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.melvirio.facialanalysis.data.gcp.WeaknessItem

/** Item content of the `itemsIndexed` weaknesses list in ReportPage2Analysis; a missing score shows as 5.0. */
internal class WeaknessItemContent(
    private val items: List<WeaknessItem>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val item = items.get(index)
        // Only a null score becomes 5.0; any present score, including 0.0, passes through
        // unchanged.
        ReportWeaknessRow(item.text, item.severity, item.score ?: 5.0)
    }
}
