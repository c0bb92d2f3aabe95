/*
 * Suspending task that deletes one conversation by id and then republishes the full list into
 * shared state.
 */
package com.melvirio.facialanalysis.ui.screens.coach

import androidx.compose.runtime.MutableState

import com.melvirio.facialanalysis.data.database.AppDatabase
import com.melvirio.facialanalysis.data.database.ChatConversation

internal class DeleteConversationTask(
    private val db: AppDatabase,
    private val conv: ChatConversation,
    private val conversations: MutableState<List<ChatConversation>>,
) {
    suspend operator fun invoke() {
        db.chatDao().deleteConversation(conv.id)
        // The list is re-read after the delete, so the state mirrors what the database now holds.
        conversations.value = db.chatDao().getAllConversations()
    }
}
