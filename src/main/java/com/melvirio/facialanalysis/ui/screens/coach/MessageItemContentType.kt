/*
 * Maps a lazy-list index to a content type using the message at that index.
 */
package com.melvirio.facialanalysis.ui.screens.coach

internal class MessageItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<UiMessage>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
