/*
 * Walks the whole onboarding flow from a fresh launch to the paywall, without the onboarding-done
 * flag the other tests set. step waits for a screen's title and enabled button, taps the button
 * and waits for the title to go. takePhoto feeds the photo step through onboardingCameraFrame.
 * ScanDataHolder and onboardingCameraFrame are shared state and are reset around the test. The end
 * of the flow is recognised from a debug log line rather than from the screen.
 */
package com.melvirio.facialanalysis.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.Espresso
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.melvirio.facialanalysis.MainActivity
import com.melvirio.facialanalysis.data.database.AppDatabase
import com.melvirio.facialanalysis.data.models.ScanDataHolder
import com.melvirio.facialanalysis.ui.screens.onboarding.onboardingCameraFrame
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h2000dp")
class OnboardingTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Before fun setUp() {
        AppDatabase.INSTANCE = null
        ScanDataHolder.clear()
        // onboardingCameraFrame outlives the activity, so a frame left by an earlier test could
        // otherwise reach the photo step.
        onboardingCameraFrame.value = null
    }

    @After fun tearDown() {
        AppDatabase.INSTANCE?.close()
        AppDatabase.INSTANCE = null
        ScanDataHolder.clear()
    }

    private fun has(text: String) = rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    /**
     * True only when exactly one node has that text and is enabled, so a duplicated enabled label
     * fails the check.
     */
    private fun enabled(button: String) = rule.onAllNodes(hasText(button) and isEnabled()).fetchSemanticsNodes().size == 1

    /** Waits for the step showing [title] with its [button] enabled, taps it and waits for the step to go. */
    private fun step(title: String, button: String = "Continue") {
        rule.waitUntil(30_000) { has(title) && enabled(button) }
        // Matching on isEnabled skips any disabled node with the same text.
        rule.onNode(hasText(button) and isEnabled()).performClick()
        rule.waitUntil(10_000) { !has(title) }
    }

    /** A plain light frame with a skin-coloured head: an oval from the front, with a nose to the right from the side. */
    private fun photo(side: Boolean) = Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888).apply {
        val canvas = Canvas(this)
        canvas.drawColor(0xFFE8E8E8.toInt())
        val skin = Paint().apply { color = 0xFFC68642.toInt() }
        if (side) {
            canvas.drawOval(120f, 150f, 420f, 650f, skin)
            // A rectangle past the right edge of the oval serves as the nose.
            canvas.drawRect(400f, 380f, 470f, 440f, skin)
        } else {
            canvas.drawOval(120f, 150f, 480f, 650f, skin)
        }
    }

    /** The camera gives no frames here, so the test hands step 5 its frames as the camera analyzer would. */
    private fun takePhoto(button: String, side: Boolean) {
        rule.waitUntil(10_000) { has(button) }
        // Without a frame the button is disabled; it enables once a frame shows a face.
        rule.onNodeWithText(button).assertIsNotEnabled()
        // runOnIdle sets the value on the UI thread once the composition is idle.
        rule.runOnIdle { onboardingCameraFrame.value = photo(side) }
        rule.waitUntil(10_000) { enabled(button) }
        rule.onNodeWithText(button).performClick()
    }

    @Test fun freshStartWalksEveryOnboardingStepToThePaywall() {
        ActivityScenario.launch(MainActivity::class.java)
        rule.waitUntil(15_000) { has("Terms & Privacy") }
        // Fifteen upward swipes scroll the terms page down before Continue is tapped.
        repeat(15) { rule.onNode(hasScrollAction()).performTouchInput { swipeUp() } }
        rule.onNodeWithText("Continue").performClick()

        rule.waitUntil(10_000) { has("What is your gender?") }
        rule.onNodeWithText("Male").performClick()
        step("What is your gender?")
        step("What is your age?")
        val prefs = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("ascension_prefs", Context.MODE_PRIVATE)
        // getInt's default is 0, so 25 shows the age step stored its preselected value when
        // Continue was tapped.
        assertEquals(25, prefs.getInt("user_age", 0))
        step("Ascension creates long-term results")
        step("Let's set your goal")
        step("What is your dream rating?")

        // Step 5: a photo needs a face in the frame; the front photo, then the side photo
        takePhoto("Take front photo", side = false)
        takePhoto("Take side photo", side = true)

        step("Your photos are ready")
        step("How accurate is our Facial Analysis AI?")
        step("What being unattractive really costs you")
        step("You might be wasting your potential")
        // On this step the way forward is the skip button, not Continue.
        step("Do you have a referral code?", button = "I don't have a code")
        step("Luckily, with recent advancements")

        // Step 12 measures both photos, then moves on by itself
        rule.waitUntil(30_000) { has("Time to see the truth, Sir.") }
        // A front key (fWHR) and a side key (GonialAngle_deg) show that both photos were measured.
        assertTrue(ScanDataHolder.computedMetrics.keys.containsAll(listOf("fWHR", "GonialAngle_deg")))

        // Step 13: its sections, then the buttons, then the invite sheet
        for (section in listOf("Masculinity", "Lumora focuses", "Mog your friends", "What we measure",
                "Gonial Angle", "What you'll learn", "Transform your skin complexion")) {
            rule.waitUntil(5_000) { has(section) }
        }
        rule.waitUntil(10_000) { has("Invite friends instead") }
        rule.onNodeWithText("Invite friends instead").performClick()
        rule.waitUntil(5_000) { has("Share your invite code") }
        // The system back press closes the invite sheet without leaving step 13.
        Espresso.pressBack()
        rule.waitUntil(5_000) { !has("Share your invite code") }

        rule.onNodeWithText("Continue").performClick()
        rule.waitUntil(10_000) {
            // The paywall is detected through the AscensionDebug log line it writes when it
            // registers.
            ShadowLog.getLogsForTag("AscensionDebug").any { it.msg.contains("PaywallScreen: register") }
        }
    }
}
