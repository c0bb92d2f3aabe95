/*
 * Caps scans at two per local calendar day. It keeps the last scan date and that day's count in
 * private shared preferences. The check functions only read this pair, and recordScan must be
 * called after each scan to update it. A stored date other than today counts as zero scans, so the
 * limit resets without cleanup.
 */
package com.melvirio.facialanalysis.ui.screens.scan

import android.content.Context
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

object ScanRateLimit {
    private const val PREFS = "scan_prefs"
    private const val KEY_SCAN_DATE = "scan_date"
    private const val KEY_SCAN_COUNT = "scan_count"
    private const val MAX_SCANS_PER_DAY = 2

    /**
     * Dates are compared as strings, so today must be formatted the same way each time.
     */
    private fun today(): String =
        SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())

    fun canScanToday(context: Context): Boolean {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val lastDate = prefs.getString(KEY_SCAN_DATE, null)
        if (lastDate != today()) return true
        return prefs.getInt(KEY_SCAN_COUNT, 0) < MAX_SCANS_PER_DAY
    }

    fun recordScan(context: Context) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val todayStr = today()
        val lastDate = prefs.getString(KEY_SCAN_DATE, null)
        // Example: a stored date of today with count 1 gives 2, and an older date restarts at 1.
        val count = if (lastDate == todayStr) prefs.getInt(KEY_SCAN_COUNT, 0) + 1 else 1
        prefs.edit()
            .putString(KEY_SCAN_DATE, todayStr)
            .putInt(KEY_SCAN_COUNT, count)
            .apply()
    }

    fun scansRemainingToday(context: Context): Int {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val lastDate = prefs.getString(KEY_SCAN_DATE, null)
        val count = if (lastDate == today()) prefs.getInt(KEY_SCAN_COUNT, 0) else 0
        // maxOf keeps the result from going negative if the stored count is above the cap.
        return maxOf(0, MAX_SCANS_PER_DAY - count)
    }

    /**
     * Moves to tomorrow at hour and minute zero. Seconds are not reset, but the format does not
     * show them.
     */
    fun nextScanTime(): String {
        val now = Calendar.getInstance()
        now.add(Calendar.DAY_OF_YEAR, 1)
        now.set(Calendar.HOUR_OF_DAY, 0)
        now.set(Calendar.MINUTE, 0)
        return SimpleDateFormat("MMM d 'at midnight'", Locale.getDefault()).format(now.time)
    }
}
