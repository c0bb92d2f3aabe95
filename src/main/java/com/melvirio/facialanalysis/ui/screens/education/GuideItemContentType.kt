package com.melvirio.facialanalysis.ui.screens.education

/**
 * Maps an index of the guide grid to the content type of the item at that index.
 */
internal class GuideItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * Looks up by index, so items must be the same list the grid shows.
     */
    override fun invoke(idx: Int): Any? { return contentType(items[idx]) }
}
