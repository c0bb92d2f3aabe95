/*
 * Maps a lazy-list index to the key of the message there.
 */
package com.melvirio.facialanalysis.ui.screens.coach

internal class MessageItemKey(
    private val key: (UiMessage) -> Any,
    private val items: List<UiMessage>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
