/*
 * Builds one row of the conversation history list: for an index, it takes that conversation and
 * shows it as a HistoryConversationCard with select and delete actions bound to it.
 */
package com.melvirio.facialanalysis.ui.screens.coach

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.melvirio.facialanalysis.data.database.ChatConversation

internal class ConversationItemContent(
    private val items: List<ChatConversation>,
    private val onSelect: (ChatConversation) -> Unit,
    private val onDelete: (ChatConversation) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val conv = items[index]
        // Remembered per handler and conversation, so recompositions reuse the same action until
        // either changes.
        val select = remember(onSelect, conv) {
            SelectConversationAction(onSelect, conv)
        }
        val delete = remember(onDelete, conv) {
            DeleteConversationAction(onDelete, conv)
        }
        HistoryConversationCard(
            conv = conv,
            onSelect = select,
            onDelete = delete,
        )
    }
}
