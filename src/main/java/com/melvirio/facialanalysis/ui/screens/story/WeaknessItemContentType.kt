package com.melvirio.facialanalysis.ui.screens.story

import com.melvirio.facialanalysis.data.gcp.WeaknessItem

/** Content-type lambda of the `itemsIndexed` weaknesses list in ReportPage2Analysis; always null. */
internal class WeaknessItemContentType(
    private val items: List<WeaknessItem>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        // The result is unused, but an out-of-range index still throws IndexOutOfBoundsException.
        items.get(index)
        return null
    }
}
