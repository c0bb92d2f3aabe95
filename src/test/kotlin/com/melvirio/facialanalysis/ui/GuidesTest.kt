/*
 * Checks the Guides tab against the backend at gcp.base.url, comparing what it shows with the
 * files under stubs/guides. The expected list is decoded with the app's own GCPService.json and
 * sorted by rank, so guides[0] is the guide the tab waits for first. A guide's body is checked
 * through the first plain paragraph of its markdown file. tearDown puts back the base URL that the
 * error test overwrites.
 */
package com.melvirio.facialanalysis.ui

import android.content.Context
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.melvirio.facialanalysis.MainActivity
import com.melvirio.facialanalysis.data.database.AppDatabase
import com.melvirio.facialanalysis.data.gcp.GCPService
import com.melvirio.facialanalysis.data.gcp.Guide
import java.io.File
import java.net.ServerSocket
import kotlinx.serialization.decodeFromString
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The Guides tab against the stand-in backend, which serves stubs/guides/. */
@RunWith(AndroidJUnit4::class)
class GuidesTest {
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * The !! makes construction fail unless the test run sets gcp.base.url.
     */
    private val base = System.getProperty("gcp.base.url")!!
    private val guides = GCPService.json.decodeFromString<List<Guide>>(File("stubs/guides/guides.json").readText())
        .sortedBy { it.rank }

    @Before fun setUp() {
        AppDatabase.INSTANCE = null
        ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("ascension_prefs", Context.MODE_PRIVATE)
            .edit().putBoolean("has_completed_onboarding", true).commit()
    }

    @After fun tearDown() {
        System.setProperty("gcp.base.url", base)
        AppDatabase.INSTANCE?.close()
        AppDatabase.INSTANCE = null
    }

    /**
     * Exact text match, unlike the substring helpers in the other tests, so a title must equal a
     * node's whole text.
     */
    private fun has(text: String) = rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    private fun openGuidesTab() {
        ActivityScenario.launch(MainActivity::class.java)
        rule.waitUntil(10_000) { has("Guides") }
        rule.onNodeWithText("Guides").performClick()
    }

    @Test fun listsFiltersByCategoryAndOpensAGuide() {
        openGuidesTab()
        rule.waitUntil(10_000) { has(guides[0].title) }
        // The guide grid is the one node with both a scroll-to-index action and a vertical scroll
        // range.
        val grid = rule.onNode(hasScrollToIndexAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange))
        // Scrolling to each title in turn fails if any guide is missing from the grid.
        guides.forEach { grid.performScrollToNode(hasText(it.title)) }

        val category = guides[0].category
        rule.onNodeWithText(category).performClick()
        // Each guide's title must be visible exactly when its category is the chosen one.
        rule.waitUntil(5_000) { guides.all { has(it.title) == (it.category == category) } }
        rule.onNodeWithText("All").performClick()
        // first throws unless the guide data holds a guide from a second category.
        rule.waitUntil(5_000) { has(guides.first { it.category != category }.title) }

        rule.onNodeWithText(guides[0].title).performClick()
        // The first non-blank line that is not a markdown heading stands for the guide's body.
        val paragraph = File("stubs/guides/${guides[0].id}.md").readLines().first { it.isNotBlank() && !it.startsWith("#") }
        rule.waitUntil(10_000) { has(paragraph) }
        rule.onNodeWithContentDescription("Back").performClick()
        rule.waitUntil(5_000) { has("All") && !has(paragraph) }
    }

    @Test fun backendDownShowsErrorAndRetryLoadsOnceItIsUp() {
        // A port freed right after binding, so the first load fails and Retry appears.
        System.setProperty("gcp.base.url", "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}")
        openGuidesTab()
        rule.waitUntil(10_000) { has("Retry") }
        System.setProperty("gcp.base.url", base)
        rule.onNodeWithText("Retry").performClick()
        rule.waitUntil(10_000) { has(guides[0].title) }
    }
}
