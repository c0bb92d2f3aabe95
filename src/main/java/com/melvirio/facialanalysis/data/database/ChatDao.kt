/*
 * Room access to coach conversations and their messages: inserts replace rows with the same id,
 * conversations read newest first, messages oldest first, and deleteConversation drops a
 * conversation together with its messages.
 */
package com.melvirio.facialanalysis.data.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction

@Dao
abstract class ChatDao {
    /**
     * REPLACE means inserting an existing id overwrites that row instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun insertConversation(c: ChatConversation)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun insertMessage(m: ChatMessage)

    @Query("SELECT * FROM ChatConversation ORDER BY createdAt DESC")
    abstract suspend fun getAllConversations(): List<ChatConversation>

    @Query("SELECT * FROM ChatMessage WHERE conversationId = :conversationId ORDER BY timestamp")
    abstract suspend fun getMessages(conversationId: String): List<ChatMessage>

    @Query("DELETE FROM ChatMessage WHERE conversationId = :conversationId")
    abstract suspend fun deleteMessages(conversationId: String)

    @Query("DELETE FROM ChatConversation WHERE id = :id")
    abstract suspend fun deleteConversationRow(id: String)

    // Messages go with their conversation, in one transaction.
    @Transaction
    open suspend fun deleteConversation(id: String) {
        // Messages go first; ChatMessage declares no foreign key, so nothing else removes them
        // when the row goes.
        deleteMessages(id)
        deleteConversationRow(id)
    }
}
