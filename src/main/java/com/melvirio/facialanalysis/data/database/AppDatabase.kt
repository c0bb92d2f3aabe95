/*
 * Room database holding saved scans and coach chats at schema version 1, reached through one
 * lazily built instance per process that callers get from getDatabase.
 */
package com.melvirio.facialanalysis.data.database

import android.content.Context
import androidx.annotation.VisibleForTesting
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [ScanHistory::class, ChatConversation::class, ChatMessage::class], version = 1, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun scanHistoryDao(): ScanHistoryDao
    abstract fun chatDao(): ChatDao

    companion object {
        /**
         * Volatile so a thread that reads a non-null INSTANCE outside the lock sees the fully
         * built database; the annotation exposes it to tests.
         */
        @Volatile
        @VisibleForTesting
        internal var INSTANCE: AppDatabase? = null

        // Callers query on the main thread (composition scopes), so main-thread queries are allowed.
        fun getDatabase(context: Context): AppDatabase =
            INSTANCE ?: synchronized(this) {
                // Checked again inside the lock, because two threads that both saw null would
                // otherwise each build a database; using the application context keeps the
                // instance from holding an activity.
                INSTANCE ?: Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, "ascension_database")
                    .allowMainThreadQueries()
                    .build()
                    .also { INSTANCE = it }
            }
    }
}
