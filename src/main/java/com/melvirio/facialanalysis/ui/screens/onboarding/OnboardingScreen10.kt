/*
 * Onboarding step that asks for an optional referral code and either skips ahead or redeems the
 * code before calling onContinue. Typed input is uppercased and cut to eight characters, and any
 * feedback text is cleared on each edit. Submitting first rejects a blank code or the device's own
 * invite code, which is read once from shared preferences, and only then launches a coroutine that
 * calls SupabaseInviteService.redeemFriendCode. While that request runs, isSubmitting disables the
 * field and both buttons; success advances, and failure shows an error and re-enables the
 * controls.
 */
package com.melvirio.facialanalysis.ui.screens.onboarding

import android.content.Context
import android.util.Log
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import com.melvirio.facialanalysis.data.supabase.InviteCodeManager
import com.melvirio.facialanalysis.data.supabase.SupabaseInviteService
import com.melvirio.facialanalysis.ui.components.GradientButton
import com.melvirio.facialanalysis.ui.theme.ascensionTextPrimary
import com.melvirio.facialanalysis.ui.theme.ascensionTextSecondary
import com.melvirio.facialanalysis.ui.theme.ascensionYellow
import kotlinx.coroutines.launch

// Screen 10 — Referral Code
@Composable
fun OnboardingScreen10(onContinue: () -> Unit) {
    // Always holds uppercase text of at most eight characters, because onValueChange enforces both
    // rules before storing it.
    var referralCode by remember { mutableStateOf("") }
    var isSubmitting by remember { mutableStateOf(false) }
    // Null hides the message line; when shown, its colour depends on whether the text starts with
    // "✓".
    var feedbackMessage by remember { mutableStateOf<String?>(null) }
    val focusManager = LocalFocusManager.current
    val coroutineScope = rememberCoroutineScope()
    val context = LocalContext.current

    // remember has no keys, so the preferences are read once when this screen enters composition.
    // The result is only used to stop a user from redeeming their own code.
    val myInviteCode = remember {
        val prefs = context.getSharedPreferences("ascension_prefs", Context.MODE_PRIVATE)
        InviteCodeManager.loadOrCreateInviteCode(prefs)
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 28.dp),
        verticalArrangement = Arrangement.SpaceBetween,
        horizontalAlignment = Alignment.Start
    ) {
        // ── Upper content ──
        Column(
            modifier = Modifier.padding(top = 40.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = "Do you have a referral code?",
                style = MaterialTheme.typography.headlineLarge,
                color = ascensionTextPrimary
            )

            Spacer(modifier = Modifier.height(32.dp))

            // Each keystroke is normalised before it is stored. For example, pasting "abc123xyz9"
            // stores "ABC123XY". Clearing feedbackMessage here hides a stale error as soon as the
            // user edits the code.
            OutlinedTextField(
                value = referralCode,
                onValueChange = { input ->
                    referralCode = input.uppercase().take(8)
                    feedbackMessage = null
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !isSubmitting,
                placeholder = {
                    Text(
                        text = "Enter code",
                        style = MaterialTheme.typography.bodyMedium,
                        color = ascensionTextSecondary
                    )
                },
                keyboardOptions = KeyboardOptions(
                    capitalization = KeyboardCapitalization.Characters,
                    imeAction = ImeAction.Done
                ),
                keyboardActions = KeyboardActions(
                    onDone = { focusManager.clearFocus() }
                ),
                singleLine = true,
                shape = RoundedCornerShape(12.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = ascensionTextPrimary,
                    unfocusedTextColor = ascensionTextPrimary,
                    focusedBorderColor = ascensionYellow.copy(alpha = 0.7f),
                    unfocusedBorderColor = ascensionTextSecondary.copy(alpha = 0.3f)
                )
            )

            // Feedback message
            feedbackMessage?.let { msg ->
                Spacer(modifier = Modifier.height(10.dp))
                // Text starting with "✓" is drawn in the accent yellow; every other message is
                // drawn in translucent red.
                Text(
                    text = msg,
                    style = MaterialTheme.typography.bodySmall.copy(fontWeight = FontWeight.Medium),
                    color = if (msg.startsWith("✓")) ascensionYellow else Color.Red.copy(alpha = 0.85f)
                )
            }
        }

        // ── Bottom buttons ──
        Column(
            modifier = Modifier.padding(bottom = 40.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Secondary text button — skip
            TextButton(
                onClick = {
                    focusManager.clearFocus()
                    onContinue()
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !isSubmitting
            ) {
                // The skip path clears focus and continues without any network call. It is
                // disabled while a submission runs, so the user cannot leave mid-request.
                Text(
                    text = "I don't have a code",
                    style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Medium),
                    color = ascensionTextSecondary
                )
            }

            Spacer(modifier = Modifier.height(8.dp))

            // Gradient button — submit code
            GradientButton(
                text = if (isSubmitting) "Submitting…" else "Submit Code",
                onClick = {
                    val code = referralCode.uppercase().trim()
                    if (code.isBlank()) {
                        // These checks run before focus is cleared or a coroutine starts. An
                        // invalid entry therefore only shows a message and leaves the keyboard and
                        // input untouched.
                        feedbackMessage = "Please enter a referral code."
                        return@GradientButton
                    }
                    if (code == myInviteCode) {
                        // The comparison is an exact string match between the trimmed, uppercased
                        // entry and the stored invite code, so it only catches the stored code if
                        // it has the same case.
                        feedbackMessage = "You can't use your own code."
                        return@GradientButton
                    }
                    focusManager.clearFocus()
                    coroutineScope.launch {
                        // From this point the label reads "Submitting…" and the field and both
                        // buttons are disabled until the request fails or the screen is left.
                        isSubmitting = true
                        Log.d("TheMonkey", "Screen10: submitting referral code '$code'")
                        // A new service instance is created for each submission; nothing is kept
                        // between attempts.
                        val service = SupabaseInviteService()
                        // Suspends this coroutine until the redemption returns a Boolean. Only
                        // true advances; false takes the failure branch below.
                        val success = service.redeemFriendCode(code)
                        Log.d("TheMonkey", "Screen10: redeemFriendCode success=$success for code='$code'")
                        if (success) {
                            // isSubmitting is left true on success, so the controls stay disabled
                            // while navigation moves away.
                            onContinue()
                        } else {
                            feedbackMessage = "Code not found. Check the code and try again, or skip."
                            // The reset happens only on failure, which lets the user edit the code
                            // and retry or choose to skip.
                            isSubmitting = false
                        }
                    }
                },
                enabled = referralCode.isNotBlank() && !isSubmitting
            )
        }
    }
}
