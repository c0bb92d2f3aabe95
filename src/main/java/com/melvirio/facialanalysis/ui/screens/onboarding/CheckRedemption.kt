/*
 * Asks SupabaseInviteService for the number of redemptions of an invite code and calls onRedeem at
 * three or more; below that it writes a message that depends on the count into errorMessage.
 * isCheckingRedemption is true for the whole check and is reset in the finally block, so a caller
 * can drive a progress state from it. Failures other than cancellation end as an error message
 * rather than as an exception.
 */
package com.melvirio.facialanalysis.ui.screens.onboarding

import android.util.Log
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException
import com.melvirio.facialanalysis.data.supabase.SupabaseInviteService

/**
 * Checks how many friends have redeemed the invite code and unlocks the results once three have
 */
suspend fun checkRedemption(
    inviteCode: String,
    onRedeem: () -> Unit,
    isCheckingRedemption: MutableState<Boolean>,
    errorMessage: MutableState<String?>
) {
    isCheckingRedemption.value = true
    val TAG = "OnboardingScreen13"
    Log.d(TAG, "Redeem button clicked, checking redemption...")
    
    try {
        val inviteService = SupabaseInviteService()
        Log.d(TAG, "Fetching shared count for code: $inviteCode")
        val sharedCount = inviteService.fetchSharedCount(inviteCode)
        Log.d(TAG, "Shared count received: $sharedCount")
        
        // A null count is treated as zero, so both null and values below 3 reach the message
        // branch; a count of 2, for example, yields "2 friends have redeemed so far".
        if (sharedCount != null && sharedCount >= 3) {
            Log.d(TAG, "Success! User has $sharedCount redemptions")
            onRedeem()
        } else {
            val actualCount = sharedCount ?: 0
            Log.d(TAG, "Insufficient redemptions: $actualCount")
            errorMessage.value = if (actualCount == 0) {
                "No friends have redeemed yet. You need to invite 3 to unlock your results."
            } else {
                "$actualCount friend${if (actualCount == 1) " has" else "s have"} redeemed so far. You need 3 to unlock your results."
            }
        }
    } catch (e: CancellationException) {
        // A cancelled caller is no failed check: the cancellation goes on up.
        throw e
    } catch (e: Exception) {
        Log.e(TAG, "Error checking redemption", e)
        errorMessage.value = "We couldn't verify your invites right now. Please try again. Error: ${e.message}"
    } finally {
        isCheckingRedemption.value = false
        Log.d(TAG, "Redemption check complete")
    }
}
