package com.melvirio.facialanalysis.ui.screens.story

import com.melvirio.facialanalysis.data.gcp.StrengthItem

/** Content-type lambda of the `itemsIndexed` strengths list in ReportPage2Analysis; always null. */
internal class StrengthItemContentType(
    private val items: List<StrengthItem>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        // The result is unused, but an out-of-range index still throws IndexOutOfBoundsException.
        items.get(index)
        return null
    }
}
