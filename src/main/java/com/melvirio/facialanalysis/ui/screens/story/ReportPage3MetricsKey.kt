package com.melvirio.facialanalysis.ui.screens.story

// Maps an item index to the caller-supplied key for the item at that index.
class ReportPage3MetricsKey(
    private val key: (Int, Any) -> Any,
    private val items: List<Any>,
) : Function1<Int, Any> {
    /**
     * An out-of-range index throws IndexOutOfBoundsException before key is ever called.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
