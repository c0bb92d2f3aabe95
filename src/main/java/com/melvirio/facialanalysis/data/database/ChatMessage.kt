/*
 * Stored chat line: conversationId matches a ChatConversation id, isUser tells user from coach,
 * and timestamp sets reading order.
 */
package com.melvirio.facialanalysis.data.database

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
data class ChatMessage(
    @PrimaryKey val id: String,
    val conversationId: String,
    val content: String,
    val isUser: Boolean,
    val timestamp: Long = System.currentTimeMillis()
)
