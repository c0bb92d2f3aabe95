/*
 * Tests scan and chat storage through AppDatabase's DAOs against the database file on disk. reset
 * runs before and after every test, closing and clearing the shared INSTANCE so getDatabase builds
 * a new object, and the scan test calls it mid-way to read back what an earlier object wrote.
 */
package com.melvirio.facialanalysis.data.database

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class DatabaseTest {
    private val context get() = ApplicationProvider.getApplicationContext<Context>()

    @Before @After fun reset() {
        AppDatabase.INSTANCE?.close()
        AppDatabase.INSTANCE = null
    }

    @Test fun scansAreStoredOnDiskAndListedNewestFirst() = runBlocking {
        val dao = AppDatabase.getDatabase(context).scanHistoryDao()
        // insertScan returns the new row's id, which the checks below use for order and lookups.
        val newer = dao.insertScan(ScanHistory(timestamp = 2_000, gcpRating = "HTN", numericRating = 5.6, percentile = 80,
            metricsJSON = """{"fWHR":1.9,"IPD_mm":63}""", strengths = "[\"jaw\"]", weaknesses = "[]", frontImageData = byteArrayOf(1, 2)))
        val older = dao.insertScan(ScanHistory(timestamp = 1_000, gcpRating = "LTN", numericRating = 3.2, percentile = 20,
            metricsJSON = "{}", strengths = "[]", weaknesses = "[]"))

        // A new database object (as after a restart) reads the same file; sync reads run on the main thread.
        reset()
        val reopened = AppDatabase.getDatabase(context).scanHistoryDao()
        // The sync and the suspending listing must both give the two ids with the timestamp 2000
        // scan first.
        assertEquals(listOf(newer, older), reopened.getAllScansSync().map { it.id })
        assertEquals(listOf(newer, older), reopened.getAllScans().map { it.id })
        val scan = reopened.getScanById(newer)!!
        // metrics is parsed from metricsJSON into Doubles, so the integer 63 comes back as 63.0.
        assertEquals(mapOf("fWHR" to 1.9, "IPD_mm" to 63.0), scan.metrics)
        assertArrayEquals(byteArrayOf(1, 2), scan.frontImageData)

        // After deleteScan the lookup by id gives null and the listing keeps only the older scan.
        reopened.deleteScan(scan)
        assertNull(reopened.getScanById(newer))
        assertEquals(listOf(older), reopened.getAllScans().map { it.id })
    }

    @Test fun deletingAConversationDeletesOnlyItsMessages() = runBlocking {
        val dao = AppDatabase.getDatabase(context).chatDao()
        dao.insertConversation(ChatConversation("c1", "Jawline", createdAt = 1_000))
        dao.insertConversation(ChatConversation("c2", "Skin", createdAt = 2_000))
        dao.insertMessage(ChatMessage("m2", "c1", "Work on posture.", isUser = false, timestamp = 20))
        dao.insertMessage(ChatMessage("m1", "c1", "How do I fix my jaw?", isUser = true, timestamp = 10))
        dao.insertMessage(ChatMessage("m3", "c2", "Skin routine?", isUser = true, timestamp = 30))
        // c2 was created later (2000 against 1000) and must list first, so conversations come
        // newest first.
        assertEquals(listOf("c2", "c1"), dao.getAllConversations().map { it.id })
        // m2 went in before m1, but m1 has the earlier timestamp (10 against 20) and must come
        // first, so messages are ordered by timestamp, not by insertion.
        assertEquals(listOf("m1", "m2"), dao.getMessages("c1").map { it.id })

        // Deleting c1 must leave an empty list, not null, for its messages while c2 and m3 stay.
        dao.deleteConversation("c1")
        assertEquals(listOf("c2"), dao.getAllConversations().map { it.id })
        assertEquals(emptyList<ChatMessage>(), dao.getMessages("c1"))
        assertEquals(listOf("m3"), dao.getMessages("c2").map { it.id })
    }
}
