/*
 * Drives PaywallScreen inside MainActivity and checks whether its onContinue callback fires,
 * depending on the subscription status held in Superwall.instance. showPaywall sets the content,
 * lets two seconds of the test clock pass, and returns a reader for the captured flag. The paid
 * case changes the status from a collector, and its finally block puts the status back to Inactive
 * because the instance is shared by every test in the process.
 */
package com.melvirio.facialanalysis.ui

import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.melvirio.facialanalysis.MainActivity
import com.melvirio.facialanalysis.ui.screens.paywall.PaywallScreen
import com.superwall.sdk.Superwall
import com.superwall.sdk.models.entitlements.SubscriptionStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class PaywallTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private fun showPaywall(): () -> Boolean {
        var continued = false
        rule.activity.setContent { PaywallScreen(onContinue = { continued = true }) }
        rule.waitForIdle()
        // Moves the paused compose clock forward so that delayed work in the screen gets its turn
        // before the flag is read.
        rule.mainClock.advanceTimeBy(2_000)
        rule.waitForIdle()
        // The flag can still change after return, so callers get a lambda that reads the captured
        // var and not a copied Boolean.
        return { continued }
    }

    @Test fun unpaidUserStaysOnThePaywall() {
        val continued = showPaywall()
        assertFalse(continued())
        assertTrue(Superwall.instance.subscriptionStatus.value is SubscriptionStatus.Inactive)
    }

    @Test fun paidUserAdvances() {
        // Test code alone marks the user paid: as soon as the paywall sets the status to
        // Inactive, and before its posted feature block runs, the status becomes Active.
        val job = CoroutineScope(Dispatchers.Unconfined).launch {
            Superwall.instance.subscriptionStatus.collect {
                if (it is SubscriptionStatus.Inactive) Superwall.instance.setSubscriptionStatus(SubscriptionStatus.Active)
            }
        }
        try {
            val continued = showPaywall()
            // Throws after five seconds if onContinue never fires.
            rule.waitUntil(5_000) { continued() }
        } finally {
            job.cancel()
            Superwall.instance.setSubscriptionStatus(SubscriptionStatus.Inactive)
        }
    }
}
