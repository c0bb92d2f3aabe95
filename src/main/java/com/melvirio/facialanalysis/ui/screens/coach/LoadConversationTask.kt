/*
 * Suspending task that opens a saved conversation: it reads that conversation's messages, makes it
 * current, marks it saved, replaces the shown messages and closes the history view.
 */
package com.melvirio.facialanalysis.ui.screens.coach

import androidx.compose.runtime.MutableState

import com.melvirio.facialanalysis.data.database.AppDatabase
import com.melvirio.facialanalysis.data.database.ChatConversation

internal class LoadConversationTask(
    private val db: AppDatabase,
    private val conv: ChatConversation,
    private val currentConvId: MutableState<String>,
    private val isConversationSaved: MutableState<Boolean>,
    private val messages: MutableState<List<UiMessage>>,
    private val showHistory: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        // The read happens before any state is written, so a failing read leaves the current
        // conversation untouched.
        val loaded = db.chatDao().getMessages(conv.id)
        currentConvId.value = conv.id
        isConversationSaved.value = true
        // Database rows are copied into UiMessage, keeping id, content and the user flag.
        messages.value = loaded.map { msg ->
            UiMessage(
                id = msg.id,
                content = msg.content,
                isUser = msg.isUser,
            )
        }
        showHistory.value = false
    }
}
