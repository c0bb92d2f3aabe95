/*
 * Runs the two onboarding steps that handle invite codes, with SupabaseInviteService called
 * directly to register codes, redeem them and read counts. show replaces MainActivity's content
 * with a single step. The tests watch that step's callbacks through local flags. Each run works
 * with freshly generated codes.
 */
package com.melvirio.facialanalysis.ui

import android.content.Context
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.melvirio.facialanalysis.MainActivity
import com.melvirio.facialanalysis.data.database.AppDatabase
import com.melvirio.facialanalysis.data.supabase.InviteCodeManager
import com.melvirio.facialanalysis.data.supabase.SupabaseInviteService
import com.melvirio.facialanalysis.ui.screens.onboarding.OnboardingScreen10
import com.melvirio.facialanalysis.ui.screens.onboarding.OnboardingScreen13
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h2000dp")
class InviteTest {
    @get:Rule val rule = createEmptyComposeRule()

    private val service = SupabaseInviteService()
    /**
     * The same preferences file the app reads, passed to InviteCodeManager to load or create the
     * user's own code.
     */
    private val prefs get() = ApplicationProvider.getApplicationContext<Context>()
        .getSharedPreferences("ascension_prefs", Context.MODE_PRIVATE)

    @Before fun setUp() {
        AppDatabase.INSTANCE = null
        prefs.edit().putBoolean("has_completed_onboarding", true).commit()
    }

    @After fun tearDown() {
        AppDatabase.INSTANCE?.close()
        AppDatabase.INSTANCE = null
    }

    private fun has(text: String) = rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    /** An onboarding step in the running app, as OnboardingFlowScreen shows it. */
    private fun show(step: @Composable () -> Unit) {
        ActivityScenario.launch(MainActivity::class.java).onActivity { it.setContent { MaterialTheme { step() } } }
    }

    /** A code of 8 upper-case letters and digits that no one has used yet. */
    private fun newCode() = "T" + (1_000_000..9_999_999).random()

    private fun submit(code: String) {
        // Replacement clears the field first, so each submit sends only the new code.
        rule.onNode(hasSetTextAction()).performTextReplacement(code)
        rule.onNodeWithText("Submit Code").performClick()
    }

    @Test fun referralStepRefusesBlankOwnAndUnknownCodesAndRedeemsAFriendsCode() {
        val friend = newCode()
        assertTrue(runBlocking { service.registerCode(friend) })
        var movedOn = false
        show { OnboardingScreen10(onContinue = { movedOn = true }) }

        // The button stays disabled while the field is empty.
        rule.onNodeWithText("Submit Code").assertIsNotEnabled()
        // The lower-cased own code still triggers the own-code refusal, so the comparison ignores
        // case.
        submit(InviteCodeManager.loadOrCreateInviteCode(prefs).lowercase())
        rule.waitUntil(5_000) { has("You can't use your own code.") }
        submit(newCode())
        rule.waitUntil(5_000) { has("Code not found") }
        assertFalse(movedOn)

        submit(friend)
        rule.waitUntil(5_000) { movedOn }
        // The friend's code has been redeemed once, through this step.
        assertEquals(1, runBlocking { service.fetchSharedCount(friend) })
    }

    @Test fun inviteSheetRedeemUnlocksOnlyOnceThreeFriendsHaveRedeemed() {
        var unlocked = false
        show { OnboardingScreen13(onContinue = {}, onRedeem = { unlocked = true }) }
        val own = InviteCodeManager.loadOrCreateInviteCode(prefs)
        // the newly created code is registered, so friends can redeem it
        rule.waitUntil(5_000) { runBlocking { service.fetchSharedCount(own) } == 0 }

        rule.waitUntil(10_000) { has("Invite friends instead") }
        rule.onNodeWithText("Invite friends instead").performClick()
        rule.waitUntil(5_000) { has(own) }
        // Each pass taps Redeem at 0, then 1, then 2 redemptions and checks the message and that
        // nothing unlocked. It then has one more friend redeem the code.
        for (message in listOf("No friends have redeemed yet", "1 friend has redeemed so far", "2 friends have redeemed so far")) {
            rule.onNodeWithText("Redeem").performClick()
            rule.waitUntil(5_000) { has(message) }
            rule.onNodeWithText("OK").performClick()
            assertFalse(unlocked)
            assertTrue(runBlocking { service.redeemFriendCode(own) })
        }
        // The third redemption brings the count to three, and only now does Redeem call onRedeem.
        rule.onNodeWithText("Redeem").performClick()
        rule.waitUntil(5_000) { unlocked }
    }
}
