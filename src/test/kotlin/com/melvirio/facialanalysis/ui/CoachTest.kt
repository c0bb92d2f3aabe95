/*
 * Drives the Coach tab of the running app with Compose UI tests and checks both the screen and the
 * chat tables afterwards. Each test seeds the database or the backend address, then launches
 * MainActivity and opens the tab through openCoach. It types with send and polls with has until
 * the expected text appears. setUp and tearDown reset the shared AppDatabase.INSTANCE and the
 * gcp.base.url system property, so one test's state does not reach the next.
 */
package com.melvirio.facialanalysis.ui

import android.content.Context
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.melvirio.facialanalysis.MainActivity
import com.melvirio.facialanalysis.data.database.AppDatabase
import com.melvirio.facialanalysis.data.database.ChatConversation
import com.melvirio.facialanalysis.data.database.ChatMessage
import com.melvirio.facialanalysis.data.database.ScanHistory
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import java.net.ServerSocket

@RunWith(AndroidJUnit4::class)
class CoachTest {
    @get:Rule val rule = createEmptyComposeRule()

    private val context get() = ApplicationProvider.getApplicationContext<Context>()
    /**
     * A getter, so every use asks AppDatabase for its current instance rather than keeping one
     * from before setUp cleared it.
     */
    private val db get() = AppDatabase.getDatabase(context)
    /**
     * Read once at construction, before any test changes the property, so tearDown can put back
     * the value the run started with.
     */
    private val baseUrl = System.getProperty("gcp.base.url")

    @Before fun setUp() {
        AppDatabase.INSTANCE = null
        // commit() stores the flag synchronously before MainActivity is launched, so the app opens
        // on the tabbed home with its Coach tab instead of the onboarding flow.
        context.getSharedPreferences("ascension_prefs", Context.MODE_PRIVATE).edit()
            .putBoolean("has_completed_onboarding", true).commit()
    }

    @After fun tearDown() {
        AppDatabase.INSTANCE?.close()
        AppDatabase.INSTANCE = null
        // A property that was unset at the start is cleared rather than set, since
        // System.setProperty rejects a null value.
        if (baseUrl == null) System.clearProperty("gcp.base.url") else System.setProperty("gcp.base.url", baseUrl)
    }

    private fun openCoach() {
        ActivityScenario.launch(MainActivity::class.java)
        rule.waitUntil(10_000) { has("Coach") }
        rule.onNodeWithText("Coach").performClick()
    }

    /**
     * Substring match that returns false instead of failing, so waitUntil can poll it.
     */
    private fun has(text: String) = rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    private fun send(text: String) {
        // onNode needs exactly one node with a set-text action, so the screen must show a single
        // text field.
        rule.onNode(hasSetTextAction()).performTextInput(text)
        rule.onNodeWithContentDescription("Send").performClick()
    }

    @Test fun questionGetsReplyFromLatestScanAndIsSavedTitledAndReopened() {
        runBlocking {
            db.scanHistoryDao().insertScan(ScanHistory(gcpRating = "HTN", numericRating = 5.2, percentile = 80,
                metricsJSON = """{"fWHR":2.0,"IPD_mm":71.0}""", strengths = "[]", weaknesses = "[]"))
        }
        openCoach()
        send("How is my fWHR?")
        // The expected reply quotes the seeded fWHR of 2.0 with two decimals, as 2.00.
        rule.waitUntil(10_000) { has("Your fWHR is 2.00, inside the ideal range") }
        rule.onNodeWithText("How is my fWHR?").assertExists()

        rule.onNodeWithContentDescription("New Chat").performClick()
        rule.waitUntil(5_000) { !has("How is my fWHR?") }

        rule.onNodeWithContentDescription("History").performClick()
        rule.waitUntil(5_000) { has("How is my fWHR") }
        // Exact match: the history title is the question without its question mark, which the
        // substring waits also accept.
        rule.onNodeWithText("How is my fWHR").performClick()
        rule.waitUntil(5_000) { has("How is my fWHR?") && has("Your fWHR is 2.00") }
        // single() fails unless exactly one conversation was saved, and its messages must be the
        // user's question followed by one reply.
        val conv = runBlocking { db.chatDao().getAllConversations() }.single()
        assertEquals(listOf(true, false), runBlocking { db.chatDao().getMessages(conv.id) }.map { it.isUser })
    }

    @Test fun deletingFromHistoryRemovesTheConversation() {
        runBlocking {
            db.chatDao().insertConversation(ChatConversation("c1", "Jawline advice"))
            db.chatDao().insertMessage(ChatMessage("m1", "c1", "How do I improve my jawline?", isUser = true))
        }
        openCoach()
        rule.onNodeWithContentDescription("History").performClick()
        rule.waitUntil(5_000) { has("Jawline advice") }
        rule.onNodeWithContentDescription("Delete").performClick()
        rule.waitUntil(5_000) { has("No conversations yet") }
        assertTrue(runBlocking { db.chatDao().getAllConversations() }.isEmpty())
        assertTrue(runBlocking { db.chatDao().getMessages("c1") }.isEmpty())
    }

    @Test fun backendDownShowsErrorLineAndSavesNothing() {
        // Binding port 0 picks a free port and use closes the socket at once, so later connections
        // to it are refused.
        val closedPort = ServerSocket(0).use { it.localPort }
        System.setProperty("gcp.base.url", "http://127.0.0.1:$closedPort")
        openCoach()
        send("Hello?")
        rule.waitUntil(10_000) { has("Couldn't reach Gandy") }
        rule.onNodeWithText("Hello?").assertExists()
        // The failed request leaves no conversation in the database, although the typed message
        // stays on screen.
        assertTrue(runBlocking { db.chatDao().getAllConversations() }.isEmpty())
    }
}
