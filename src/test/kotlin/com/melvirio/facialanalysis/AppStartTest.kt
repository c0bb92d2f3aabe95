/*
 * Robolectric Compose tests of which screen MainActivity opens on: the title and terms gate on a
 * fresh start, home when the onboarding flag is set, and home on the launch after one that sets
 * the flag for a user who already has a scan. The flag lives in SharedPreferences and scans in
 * AppDatabase, whose shared INSTANCE is cleared before and after each test so every test opens its
 * own database.
 */
package com.melvirio.facialanalysis

import android.content.Context
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.melvirio.facialanalysis.data.database.AppDatabase
import com.melvirio.facialanalysis.data.database.ScanHistory
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class AppStartTest {
    /**
     * An empty rule starts no activity; each test launches MainActivity itself and the rule then
     * finds its Compose nodes.
     */
    @get:Rule val rule = createEmptyComposeRule()

    private val context get() = ApplicationProvider.getApplicationContext<Context>()
    private val prefs get() = context.getSharedPreferences("ascension_prefs", Context.MODE_PRIVATE)

    @Before fun setUp() {
        AppDatabase.INSTANCE = null
    }

    @After fun tearDown() {
        AppDatabase.INSTANCE?.close()
        AppDatabase.INSTANCE = null
    }

    /**
     * Fetches all matches, so zero nodes give false and several give true, where a single-node
     * finder would throw.
     */
    private fun has(text: String) = rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    @Test fun freshStartTypesTitleThenTermsGateContinueToOnboarding() {
        ActivityScenario.launch(MainActivity::class.java)
        rule.waitUntil(5_000) { has("Ascension") }
        assertFalse(has("Terms & Privacy"))
        rule.waitUntil(10_000) { has("Terms & Privacy") }

        rule.onNodeWithText("Continue").assertIsNotEnabled()
        // Continue stays disabled until the terms are scrolled through; fifteen swipes on the
        // scrollable node are taken to reach the end.
        repeat(15) { rule.onNode(hasScrollAction()).performTouchInput { swipeUp() } }
        rule.onNodeWithText("Continue").assertIsEnabled().performClick()
        rule.waitUntil(5_000) { has("What is your gender?") }
    }

    @Test fun onboardedUserStartsOnHome() {
        // commit writes synchronously, so the flag is stored before the activity starts and reads
        // it.
        prefs.edit().putBoolean("has_completed_onboarding", true).commit()
        ActivityScenario.launch(MainActivity::class.java)
        rule.waitUntil(10_000) { has("No Scans Yet") }
        assertFalse(has("Ascension"))
    }

    @Test fun existingUserWithScanIsMigratedAndNextLaunchStartsOnHome() {
        runBlocking {
            AppDatabase.getDatabase(context).scanHistoryDao().insertScan(ScanHistory(gcpRating = "HTN",
                numericRating = 5.5, percentile = 80, metricsJSON = "{}", strengths = "[]", weaknesses = "[]"))
        }
        // The first launch must set the flag without yet showing the scan count; use closes it
        // before the second launch, which must open on home with the count.
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.waitUntil(5_000) { prefs.getBoolean("has_completed_onboarding", false) }
            assertFalse(has("1 scan recorded"))
        }
        ActivityScenario.launch(MainActivity::class.java)
        rule.waitUntil(10_000) { has("1 scan recorded") }
    }
}
