/*
 * Robolectric Compose tests of the story results flow: a scan's photos and metrics are placed in
 * ScanDataHolder, MainActivity is launched straight at the results destination by deep link, and
 * the test pages through with NEXT, reading text as it appears. One test compares the shown rating
 * with a direct GCPService.predictRating call and checks the single saved history row. The other
 * points the backend at an address that cannot be reached and expects an error page and no row.
 * setUp and tearDown reset the database singleton, the holder and the base-URL property so that
 * each test starts from the same state.
 */
package com.melvirio.facialanalysis.ui

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.navigation.NavController
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.melvirio.facialanalysis.MainActivity
import com.melvirio.facialanalysis.data.database.AppDatabase
import com.melvirio.facialanalysis.data.gcp.GCPService
import com.melvirio.facialanalysis.data.models.ScanDataHolder
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h2000dp")
class StoryResultsTest {
    @get:Rule val rule = createEmptyComposeRule()

    private val context get() = ApplicationProvider.getApplicationContext<Context>()
    /**
     * A getter, so each use asks AppDatabase again instead of keeping a handle from before setUp
     * cleared INSTANCE.
     */
    private val dao get() = AppDatabase.getDatabase(context).scanHistoryDao()
    /**
     * Read once at construction so that tearDown can undo the failing test's override.
     */
    private val baseUrl = System.getProperty("gcp.base.url")

    // Canthal tilt and gonial angle inside their ideal ranges, fWHR below its range.
    private val metrics = mapOf("CanthalTilt_deg" to 6.0, "fWHR" to 1.5, "GonialAngle_deg" to 120.0)

    @Before fun setUp() {
        AppDatabase.INSTANCE = null
        // commit() writes synchronously, so the flag is on disk before the activity launches.
        context.getSharedPreferences("ascension_prefs", Context.MODE_PRIVATE).edit()
            .putBoolean("has_completed_onboarding", true).commit()
    }

    @After fun tearDown() {
        ScanDataHolder.clear()
        System.setProperty("gcp.base.url", baseUrl)
        AppDatabase.INSTANCE?.close()
        AppDatabase.INSTANCE = null
    }

    /**
     * fetchSemanticsNodes returns an empty list and does not fail when nothing matches, so this
     * can be polled.
     */
    private fun has(text: String) = rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    private fun waitFor(text: String) = rule.waitUntil(15_000) { has(text) }

    private fun photo(color: Int) = Bitmap.createBitmap(120, 160, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }

    /**
     * A finished scan's photos and metrics in ScanDataHolder, as FacialMetrics leaves them, and the app
     * opened on the story results destination of its own NavHost (a deep link into its graph).
     */
    private fun openResultsAfterScan() {
        ScanDataHolder.frontBitmap = photo(0xFFC68642.toInt())
        ScanDataHolder.sideBitmap = photo(0xFF8D5524.toInt())
        ScanDataHolder.computedMetrics = metrics
        // Navigation gives a destination declared only by a route this id: the hashCode of its
        // android-app URI.
        val storyResultsId = "android-app://androidx.navigation/story_results".hashCode()
        ActivityScenario.launch<MainActivity>(
            Intent(context, MainActivity::class.java).putExtra(NavController.KEY_DEEP_LINK_IDS, intArrayOf(0, storyResultsId))
        )
    }

    private fun next(expect: String) {
        // onNodeWithText fails on zero or several matches, so the click waits until exactly one
        // NEXT node exists.
        rule.waitUntil(15_000) { rule.onAllNodes(hasText("NEXT")).fetchSemanticsNodes().size == 1 }
        rule.onNodeWithText("NEXT").performClick()
        waitFor(expect)
    }

    @Test fun reportShowsBackendResultsSavesOnceAndReopensFromHistory() {
        openResultsAfterScan()
        // The rating the stand-in backend computes from this front photo.
        val expected = runBlocking { GCPService.predictRating(metrics, ScanDataHolder.frontBitmap) }
        waitFor(expected.rating)
        // Uses the default locale with one decimal, so for example 6.83 is shown as "6.8".
        waitFor(String.format("%.1f", expected.rating_numeric))
        next("YOUR STRENGTHS")
        waitFor("canthal tilt (6.00) is in the ideal range")
        waitFor("fWHR (1.50) is below the ideal range")
        next("FRONT PROFILE")
        waitFor("Gonial Angle")
        next("TIMELINE")
        rule.onNodeWithText("FINISH").performClick()

        waitFor("1 scan recorded")
        // single() throws unless exactly one row exists, which proves FINISH saved once.
        val saved = dao.getAllScansSync().single()
        assertEquals(expected.rating, saved.gcpRating)
        assertEquals(expected.rating_numeric, saved.numericRating, 0.0)
        assertEquals(metrics, saved.metrics)
        assertNotNull(saved.frontImageData)

        rule.onNodeWithText(expected.rating.uppercase()).performClick()
        waitFor("YOUR RATING")
        waitFor(String.format("%.1f", expected.rating_numeric))
        next("canthal tilt (6.00) is in the ideal range")
        // Reopening from history must not add a second row.
        assertEquals(1, dao.getAllScansSync().size)
    }

    @Test fun failingBackendShowsErrorStateAndSavesNothing() {
        // Nothing listens on port 1 of the loopback address, so the backend request fails.
        System.setProperty("gcp.base.url", "http://127.0.0.1:1")
        openResultsAfterScan()
        waitFor("PENDING")
        next("ANALYSIS UNAVAILABLE")
        waitFor("127.0.0.1")
        assertEquals(0, dao.getAllScansSync().size)
    }
}
