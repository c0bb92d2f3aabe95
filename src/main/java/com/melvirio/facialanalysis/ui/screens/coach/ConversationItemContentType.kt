/*
 * Maps a lazy-list index to a content type by passing the conversation at that index to the given
 * function.
 */
package com.melvirio.facialanalysis.ui.screens.coach

import com.melvirio.facialanalysis.data.database.ChatConversation

internal class ConversationItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<ChatConversation>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
