/*
 * Suspending task that refreshes the conversation list from the database and then opens the
 * history view.
 */
package com.melvirio.facialanalysis.ui.screens.coach

import androidx.compose.runtime.MutableState

import com.melvirio.facialanalysis.data.database.AppDatabase
import com.melvirio.facialanalysis.data.database.ChatConversation

internal class ReloadConversationsTask(
    private val db: AppDatabase,
    private val conversations: MutableState<List<ChatConversation>>,
    private val showHistory: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        conversations.value = db.chatDao().getAllConversations()
        // Set only after the list loads, so the history view opens with current data.
        showHistory.value = true
    }
}
