/*
 * Renders the strength at the given index by passing its text and score to ReportStrengthRow. The
 * index must lie within items, since List.get throws otherwise.
 */
package com.melvirio.facialanalysis.ui.screens.story

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.melvirio.facialanalysis.data.gcp.StrengthItem

/** Item content of the `itemsIndexed` strengths list in ReportPage2Analysis. */
internal class StrengthItemContent(
    private val items: List<StrengthItem>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val item = items.get(index)
        ReportStrengthRow(item.text, item.score)
    }
}
