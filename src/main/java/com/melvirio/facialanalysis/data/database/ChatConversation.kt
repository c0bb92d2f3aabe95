/*
 * One stored coach conversation; the caller supplies the string id, and createdAt defaults to now.
 */
package com.melvirio.facialanalysis.data.database

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
data class ChatConversation(
    @PrimaryKey val id: String,
    val title: String,
    val createdAt: Long = System.currentTimeMillis()
)
