package com.melvirio.facialanalysis.data.supabase

import android.content.SharedPreferences
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The user's own invite code: 8 upper-case letters and digits, kept in the ascension_prefs
 * preferences.
 */
object InviteCodeManager {
    private const val KEY_INVITE_CODE = "invite_code"
    private const val CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"

    fun loadOrCreateInviteCode(prefs: SharedPreferences): String {
        prefs.getString(KEY_INVITE_CODE, null)?.let { return it }
        val code = (1..8).map { CODE_CHARS.random() }.joinToString("")
        prefs.edit().putString(KEY_INVITE_CODE, code).apply()
        // Registered in the background so friends can redeem it; callers run inside remember {}
        CoroutineScope(Dispatchers.IO).launch { SupabaseInviteService().registerCode(code) }
        return code
    }
}
