package com.melvirio.facialanalysis.ui.screens.story

import com.melvirio.facialanalysis.data.gcp.WeaknessItem

/** Key lambda of the `itemsIndexed` weaknesses list in ReportPage2Analysis. */
internal class WeaknessItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<WeaknessItem>
) : Function1<Int, Any> {
    /**
     * Both the index and the item go to key, and an index outside items throws.
     */
    override fun invoke(index: Int): Any = key(index, items.get(index))
}
