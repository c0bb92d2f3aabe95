/*
 * Zero-argument callback that hands one fixed conversation to the delete handler, so the card
 * needs no conversation argument.
 */
package com.melvirio.facialanalysis.ui.screens.coach

import com.melvirio.facialanalysis.data.database.ChatConversation

internal class DeleteConversationAction(
    private val onDelete: (ChatConversation) -> Unit,
    private val conv: ChatConversation,
) : () -> Unit {
    override fun invoke() {
        onDelete(conv)
    }
}
