package com.melvirio.facialanalysis.ui.screens.story

// Content type for each item; always null.
class ReportPage3MetricsContentType(
    private val items: List<Any>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        // The lookup still throws for an out-of-range index, though its result is discarded.
        items[index]
        return null
    }
}
