/*
 * Presents a Superwall paywall for the "onboarding_done" event and moves the user on only when the
 * subscription status is Active. A LaunchedEffect keyed on presentToken registers the event with a
 * handler. The handler's error callback, or an exception from registering, sets showError, which
 * shows a retry panel. Tapping retry clears showError and bumps presentToken, which restarts the
 * effect and registers again.
 */
package com.melvirio.facialanalysis.ui.screens.paywall

import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.melvirio.facialanalysis.ui.theme.ascensionBackground
import com.superwall.sdk.Superwall
import com.superwall.sdk.models.entitlements.SubscriptionStatus
import com.superwall.sdk.paywall.presentation.PaywallPresentationHandler
import com.superwall.sdk.paywall.presentation.register

@Composable
fun PaywallScreen(onContinue: () -> Unit) {
    // This counter is used only as the effect key, so each increment cancels the running effect
    // and launches a new registration.
    var presentToken by remember { mutableIntStateOf(0) }
    var showError by remember { mutableStateOf(false) }

    LaunchedEffect(presentToken) {
        // Registration is skipped while the error panel is showing; the retry button clears the
        // flag before bumping the token, so the relaunched effect gets past this check.
        if (showError) return@LaunchedEffect

        // The status is forced to Inactive before each registration, so the Active check below
        // passes only if something sets the status to Active after this call.
        Superwall.instance.setSubscriptionStatus(SubscriptionStatus.Inactive)
        Log.d("AscensionDebug", "PaywallScreen: register onboarding_done (token=$presentToken)")

        try {
            val handler = PaywallPresentationHandler().apply {
                onDismiss { _, result ->
                    Log.d("AscensionDebug", "PaywallScreen: onDismiss result=$result")
                }
                onError { e ->
                    Log.e("AscensionDebug", "PaywallScreen: onError → $e")
                    // Setting this state from the callback triggers a recomposition that shows the
                    // retry panel.
                    showError = true
                }
                // A skip is only logged, so the user sees the plain background and gets no retry
                // button.
                onSkip { reason ->
                    Log.w("AscensionDebug", "PaywallScreen: onSkip reason=${reason::class.simpleName}")
                }
            }

            Superwall.instance.register(
                event = "onboarding_done",
                handler = handler,
            ) {
                // The status is read when the feature block runs, not when it is registered.
                val currentStatus = Superwall.instance.subscriptionStatus.value
                Log.d("AscensionDebug", "PaywallScreen: feature fired, status=$currentStatus")

                // Only advance when the subscription status is Active; otherwise
                // the user stays on this screen.
                if (currentStatus is SubscriptionStatus.Active) {
                    Log.d("AscensionDebug", "PaywallScreen: status Active → advancing")
                    onContinue()
                } else {
                    Log.w("AscensionDebug", "PaywallScreen: feature fired but status NOT Active — refusing to advance")
                }
            }
        } catch (e: Exception) {
            // This catches exceptions thrown while building the handler or calling register;
            // failures reported later go through onError instead.
            Log.e("AscensionDebug", "PaywallScreen: register CRASHED: ${e.message}", e)
            showError = true
        }
    }

    Box(
        modifier = Modifier.fillMaxSize().background(ascensionBackground),
        contentAlignment = Alignment.Center,
    ) {
        // Without an error, the Box draws only the background color.
        if (showError) {
            Column(
                modifier = Modifier.padding(32.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                Text("We couldn't load the next screen.")
                Text("Please check your connection and try again.")
                // The flag must be cleared before the token changes, or the relaunched effect
                // would exit early at its guard.
                Button(onClick = {
                    Log.d("AscensionDebug", "PaywallScreen: user tapped retry")
                    showError = false
                    presentToken++
                }) {
                    Text("Try again")
                }
            }
        }
    }
}
