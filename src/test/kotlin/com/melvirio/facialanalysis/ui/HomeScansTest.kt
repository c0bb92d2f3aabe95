/*
 * Exercises the Scans tab of the home screen: the empty state, the tab bar, and the list built
 * from the scan history table. It also covers deleting behind a confirm dialog, opening a report,
 * and the New Scan button with and without the daily limit. Tests seed rows through the DAO or
 * record scans through ScanRateLimit before launching MainActivity. openHome waits for a known
 * text, then the tests tap and poll with has.
 */
package com.melvirio.facialanalysis.ui

import android.content.Context
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.melvirio.facialanalysis.MainActivity
import com.melvirio.facialanalysis.data.database.AppDatabase
import com.melvirio.facialanalysis.data.database.ScanHistory
import com.melvirio.facialanalysis.ui.screens.scan.ScanRateLimit
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class HomeScansTest {
    @get:Rule val rule = createEmptyComposeRule()

    private val context get() = ApplicationProvider.getApplicationContext<Context>()
    /**
     * A getter, so the DAO comes from whichever database instance is current after setUp cleared
     * the old one.
     */
    private val dao get() = AppDatabase.getDatabase(context).scanHistoryDao()

    @Before fun setUp() {
        AppDatabase.INSTANCE = null
        context.getSharedPreferences("ascension_prefs", Context.MODE_PRIVATE).edit()
            .putBoolean("has_completed_onboarding", true).commit()
    }

    @After fun tearDown() {
        AppDatabase.INSTANCE?.close()
        AppDatabase.INSTANCE = null
    }

    private fun has(text: String) = rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    /**
     * Returns the scenario so a test can reach the activity, as the back-press test does.
     */
    private fun openHome(waitFor: String) = ActivityScenario.launch(MainActivity::class.java).also {
        rule.waitUntil(10_000) { has(waitFor) }
    }

    /**
     * The HTN row is newer by 100,000,000 ms, so it is expected above LTN.
     */
    private fun seedTwoScans() = runBlocking {
        dao.insertScan(ScanHistory(timestamp = 1_700_000_000_000, gcpRating = "LTN", numericRating = 3.24, percentile = 20,
            metricsJSON = """{"fWHR":1.7}""", strengths = "[]", weaknesses = "[]"))
        dao.insertScan(ScanHistory(timestamp = 1_700_100_000_000, gcpRating = "HTN", numericRating = 5.56, percentile = 80,
            metricsJSON = """{"fWHR":1.9}""", strengths = "[]", weaknesses = "[]"))
    }

    @Test fun opensOnEmptyScansTabAndTabBarSwitchesTabs() {
        openHome("No Scans Yet")
        rule.onNodeWithText("Guides").performClick()
        rule.waitUntil(5_000) { !has("No Scans Yet") }
        // More than one node reads exactly "Scans"; the last of them is tapped to switch back.
        rule.onAllNodesWithText("Scans").onLast().performClick()
        rule.waitUntil(5_000) { has("No Scans Yet") }
        rule.onNodeWithText("Coach").performClick()
        rule.waitUntil(5_000) { !has("No Scans Yet") }
    }

    @Test fun listsScansNewestFirstAndDeletesOnlyAfterConfirm() {
        seedTwoScans()
        openHome("2 scans recorded")
        val newerTop = rule.onNodeWithText("HTN").fetchSemanticsNode().boundsInRoot.top
        val olderTop = rule.onNodeWithText("LTN").fetchSemanticsNode().boundsInRoot.top
        assertTrue(newerTop < olderTop)
        // numericRating 5.56 is shown with one decimal, as 5.6.
        rule.onNodeWithText("5.6").assertExists()

        // Index 0 is the icon of the top row, which holds the newer HTN scan.
        rule.onAllNodesWithContentDescription("Delete")[0].performClick()
        rule.onNodeWithText("Cancel").performClick()
        rule.waitUntil(5_000) { !has("Delete Scan") }
        assertTrue(has("2 scans recorded"))
        assertEquals(2, dao.getAllScansSync().size)

        rule.onAllNodesWithContentDescription("Delete")[0].performClick()
        // The exact text "Delete" matches the dialog's confirm button. It does not match the
        // "Delete Scan" title or the icons, which carry the word as a content description.
        rule.onNodeWithText("Delete").performClick()
        // With one row left, the count line switches to the singular "scan".
        rule.waitUntil(5_000) { has("1 scan recorded") }
        assertTrue(!has("HTN") && has("LTN"))
        assertEquals(listOf("LTN"), dao.getAllScansSync().map { it.gcpRating })
    }

    @Test fun tappingAScanOpensItsReportAndBackReturnsHome() {
        seedTwoScans()
        val scenario = openHome("2 scans recorded")
        rule.onNodeWithText("HTN").performClick()
        // The report is open once its rating header shows and the list's count line is gone.
        rule.waitUntil(10_000) { has("YOUR RATING") && !has("scans recorded") }
        // Goes through the activity's back dispatcher, as the system back button would.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.waitUntil(5_000) { has("2 scans recorded") }
    }

    @Test fun plusOpensLiveScanWhoseBackReturnsHome() {
        openHome("No Scans Yet")
        rule.onNodeWithContentDescription("New Scan").performClick()
        rule.waitUntil(10_000) { has("FRONT PROFILE") }
        rule.onNodeWithText("←").performClick()
        rule.waitUntil(5_000) { has("No Scans Yet") }
    }

    @Test fun plusShowsDailyLimitAfterTwoScansToday() {
        // Two scans recorded today reach the limit, so New Scan shows the limit screen instead of
        // the camera.
        ScanRateLimit.recordScan(context)
        ScanRateLimit.recordScan(context)
        openHome("No Scans Yet")
        rule.onNodeWithContentDescription("New Scan").performClick()
        rule.waitUntil(5_000) { has("DAILY LIMIT REACHED") }
        rule.onNodeWithText("GO BACK").performClick()
        rule.waitUntil(5_000) { has("No Scans Yet") }
    }
}
