/*
 * Maps a lazy-list index to an item key by applying the key function to the conversation there.
 */
package com.melvirio.facialanalysis.ui.screens.coach

import com.melvirio.facialanalysis.data.database.ChatConversation

internal class ConversationItemKey(
    private val key: (ChatConversation) -> Any,
    private val items: List<ChatConversation>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
