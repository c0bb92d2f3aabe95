/*
 * Zero-argument callback that passes one fixed conversation to the select handler for its card.
 */
package com.melvirio.facialanalysis.ui.screens.coach

import com.melvirio.facialanalysis.data.database.ChatConversation

internal class SelectConversationAction(
    private val onSelect: (ChatConversation) -> Unit,
    private val conv: ChatConversation,
) : () -> Unit {
    override fun invoke() {
        onSelect(conv)
    }
}
