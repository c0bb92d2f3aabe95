package com.melvirio.facialanalysis.ui.screens.story

import com.melvirio.facialanalysis.data.gcp.StrengthItem

/** Key lambda of the `itemsIndexed` strengths list in ReportPage2Analysis. */
internal class StrengthItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<StrengthItem>
) : Function1<Int, Any> {
    /**
     * Both the index and the item go to key, and an index outside items throws.
     */
    override fun invoke(index: Int): Any = key(index, items.get(index))
}
