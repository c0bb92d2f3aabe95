/*
 * Hosts three tabs in one full-screen box and picks the content from an integer tab index that the
 * bottom tab bar sets. Navigation away from the screen is passed up through the callbacks. On
 * first composition a coroutine reads the stored scans and turns the first one into a JSON map,
 * which only the coach tab receives. The tab bar is drawn over the content and removed while the
 * keyboard inset is non-zero.
 */
package com.melvirio.facialanalysis.ui.screens.home

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.ime
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import com.melvirio.facialanalysis.data.database.AppDatabase
import com.melvirio.facialanalysis.data.gcp.Guide
import com.melvirio.facialanalysis.ui.components.CustomTabBar
import com.melvirio.facialanalysis.ui.screens.coach.GandyCoachScreen
import com.melvirio.facialanalysis.ui.screens.education.EducationCenterScreen
import com.google.gson.Gson
import kotlinx.coroutines.launch

@Composable
fun HomeScreen(
    onNewScan: () -> Unit = {},
    onScanSelected: (Long) -> Unit = {},
    onGuideSelected: (Guide) -> Unit = {},
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // Starts on index 1, the scans tab, and rememberSaveable keeps the selection across
    // configuration changes.
    var tabState by rememberSaveable { mutableIntStateOf(1) }
    val scope = rememberCoroutineScope()

    // Load latest scan for Gandy Coach context
    var latestScanJson by remember { mutableStateOf("") }
    // Keyed on Unit, so the load runs once while this screen stays in composition; if there are no
    // scans or any step throws, latestScanJson keeps its initial value.
    LaunchedEffect(Unit) {
        scope.launch {
            try {
                val db = AppDatabase.getDatabase(context)
                val scans = db.scanHistoryDao().getAllScansSync()
                if (scans.isNotEmpty()) {
                    // The first item the DAO returns is treated as the latest scan, and the
                    // timestamp is turned into a string before it is serialized.
                    val latest = scans.first()
                    latestScanJson = Gson().toJson(mapOf(
                        "rating" to latest.gcpRating,
                        "numericRating" to latest.numericRating,
                        "percentile" to latest.percentile,
                        "metrics" to latest.metrics,
                        "strengths" to latest.strengths,
                        "weaknesses" to latest.weaknesses,
                        "timestamp" to latest.timestamp.toString()
                    ))
                }
            } catch (_: Exception) { }
        }
    }

    // Hide tab bar when keyboard is open
    val density = LocalDensity.current
    // Read during composition, so the screen recomposes as the keyboard opens or closes; the value
    // is in pixels.
    val imeHeight = WindowInsets.ime.getBottom(density)

    Box(modifier = modifier.fillMaxSize()) {
        // Content
        when (tabState) {
            0 -> EducationCenterScreen(
                onGuideSelected = onGuideSelected
            )
            // Each scan is reduced to its id, so callers only receive the Long key.
            1 -> ScansTabScreen(
                onNewScan = onNewScan,
                onScanClick = { scan -> onScanSelected(scan.id) }
            )
            2 -> GandyCoachScreen(
                latestScanJson = latestScanJson
            )
        }

        // Custom Tab Bar (hidden when keyboard is open)
        if (imeHeight <= 0) {
            CustomTabBar(
                selectedTab = tabState,
                onTabSelected = { tab -> tabState = tab },
                modifier = Modifier.align(Alignment.BottomCenter)
            )
        }
    }
}
