package com.melvirio.facialanalysis.navigation

import android.content.Context
import android.util.Log
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.melvirio.facialanalysis.data.database.AppDatabase
import com.melvirio.facialanalysis.ui.screens.education.GuideDetailScreen
import com.melvirio.facialanalysis.ui.screens.home.HomeScreen
import com.melvirio.facialanalysis.ui.screens.launch.LaunchScreen
import com.melvirio.facialanalysis.ui.screens.onboarding.OnboardingFlowScreen
import com.melvirio.facialanalysis.ui.screens.paywall.PaywallScreen
import com.melvirio.facialanalysis.ui.screens.scan.FacialMetricsScreen
import com.melvirio.facialanalysis.ui.screens.scan.LiveScanScreen
import com.melvirio.facialanalysis.ui.screens.story.HistoryScanScreen
import com.melvirio.facialanalysis.ui.screens.story.StoryResultsScreen
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun AppNavigation() {
    val controller = rememberNavController()
    val context = LocalContext.current
    val prefs = remember { context.getSharedPreferences("ascension_prefs", Context.MODE_PRIVATE) }
    // Read once per composition of AppNavigation, so the start destination is fixed here. When the
    // migration below sets the flag, that only takes effect on the next launch.
    val hasCompletedOnboarding = remember { prefs.getBoolean("has_completed_onboarding", false) }

    // Analysis results shared between the onboarding, paywall and story results destinations.
    var analysisRating by remember { mutableStateOf("PENDING") }
    // Stays 0 and "PENDING" until onAnalysisComplete fires during onboarding. Users who start at
    // Home keep these defaults.
    var analysisRatingNumeric by remember { mutableStateOf(0) }
    var analysisMetrics by remember { mutableStateOf<Map<String, Double>>(emptyMap()) }

    // On first composition: load the invite code from SharedPreferences (or generate + persist one).
    // Then run a migration check so existing users (who have scan history but no onboarding flag)
    // are not forced back through onboarding.
    LaunchedEffect(Unit) {
        Log.d("AscensionDebug", "AppNavigation: hasCompletedOnboarding=$hasCompletedOnboarding")

        // The invite code is loaded or created on every launch, whether or not onboarding is
        // complete.
        com.melvirio.facialanalysis.data.supabase.InviteCodeManager.loadOrCreateInviteCode(prefs)

        // Migration: if the flag is not set yet, check whether the user has any previous scan data.
        // Users who already have scans are existing users — skip onboarding for them.
        if (!prefs.getBoolean("has_completed_onboarding", false)) {
            try {
                val db = AppDatabase.getDatabase(context)
                // getAllScansSync blocks, so it runs on the IO dispatcher instead of the main
                // thread.
                val hasScans = withContext(Dispatchers.IO) {
                    db.scanHistoryDao().getAllScansSync().isNotEmpty()
                }
                if (hasScans) {
                    // Users with existing scans skip onboarding from the next launch on. The start
                    // destination for this launch is already fixed.
                    prefs.edit().putBoolean("has_completed_onboarding", true).apply()
                    Log.d("AscensionDebug", "AppNavigation: migration → set onboarding complete (scan exists)")
                }
            } catch (e: Exception) {
                // A failure is only logged and the flag stays unset, so the check runs again on
                // the next launch.
                Log.e("AscensionDebug", "AppNavigation: migration check failed: ${e.message}")
            }
        }
    }

    NavHost(
        navController = controller,
        startDestination = if (hasCompletedOnboarding) Screen.Home.route else Screen.Launch.route
    ) {
        // Launch Screen. Continue → Onboarding.
        composable(Screen.Launch.route) {
            LaunchScreen(
                onComplete = {
                    controller.navigate(Screen.Onboarding.route) {
                        // Removing Launch means back from Onboarding exits instead of reopening
                        // it.
                        popUpTo(Screen.Launch.route) { inclusive = true }
                    }
                }
            )
        }

        // Onboarding. onComplete → Paywall; onRedeemSuccess → Story Results.
        // onAnalysisComplete passes rating + metrics out of the pipeline so StoryResults and
        // Paywall can use them without depending on string-route extras.
        composable(Screen.Onboarding.route) {
            OnboardingFlowScreen(
                onComplete = {
                    controller.navigate(Screen.Paywall.route) {
                        // Onboarding is removed so back from Paywall cannot restart the pipeline.
                        popUpTo(Screen.Onboarding.route) { inclusive = true }
                    }
                },
                onRedeemSuccess = {
                    prefs.edit().putBoolean("has_completed_onboarding", true).apply()
                    controller.navigate(Screen.StoryResults.route) {
                        popUpTo(Screen.Onboarding.route) { inclusive = true }
                    }
                },
                onAnalysisComplete = { rating, score, metrics ->
                    analysisRating = rating
                    analysisRatingNumeric = score
                    analysisMetrics = metrics
                }
            )
        }

        // Paywall. onContinue → Story Results.
        composable(Screen.Paywall.route) {
            PaywallScreen(
                onContinue = {
                    android.util.Log.d("AscensionDebug", "Paywall: onContinue fired → navigating to StoryResults")
                    android.util.Log.d("AscensionDebug", "Paywall: ScanDataHolder front=${com.melvirio.facialanalysis.data.models.ScanDataHolder.frontBitmap?.width}x${com.melvirio.facialanalysis.data.models.ScanDataHolder.frontBitmap?.height}")
                    android.util.Log.d("AscensionDebug", "Paywall: ScanDataHolder metrics count=${com.melvirio.facialanalysis.data.models.ScanDataHolder.computedMetrics.size}, analysisMetrics=${analysisMetrics.size}")
                    prefs.edit().putBoolean("has_completed_onboarding", true).apply()
                    controller.navigate(Screen.StoryResults.route) {
                        // Paywall is removed so back from StoryResults cannot return to it.
                        popUpTo(Screen.Paywall.route) { inclusive = true }
                    }
                }
            )
        }

        // Story Results. Hands off to Home on finish.
        // Reads bitmaps and metrics from ScanDataHolder (no route args, no string serialization).
        composable(Screen.StoryResults.route) {
            val frontBitmap = com.melvirio.facialanalysis.data.models.ScanDataHolder.frontBitmap
            val sideBitmap  = com.melvirio.facialanalysis.data.models.ScanDataHolder.sideBitmap
            // Metrics from a live scan take precedence. The onboarding result in analysisMetrics
            // is used only when ScanDataHolder holds none.
            val metrics     = com.melvirio.facialanalysis.data.models.ScanDataHolder.computedMetrics.ifEmpty { analysisMetrics }
            android.util.Log.d("AscensionDebug", "StoryResults: front=${frontBitmap?.width}x${frontBitmap?.height}, side=${sideBitmap?.width}x${sideBitmap?.height}, metrics=${metrics.size}")
            StoryResultsScreen(
                onComplete = {
                    android.util.Log.d("AscensionDebug", "StoryResults: complete → saving onboarding flag and going Home")
                    prefs.edit().putBoolean("has_completed_onboarding", true).apply()
                    com.melvirio.facialanalysis.data.models.ScanDataHolder.clear()
                    controller.navigate(Screen.Home.route) {
                        // popUpTo(0) with inclusive clears the whole back stack. Back from Home
                        // then leaves the app instead of returning to results, onboarding or the
                        // scan screens.
                        popUpTo(0) { inclusive = true }
                    }
                },
                rating = if (metrics.isNotEmpty()) "PENDING" else analysisRating,
                ratingScore = if (metrics.isNotEmpty()) 0.0 else analysisRatingNumeric.toDouble(),
                metrics = metrics,
                frontBitmap = frontBitmap,
                sideBitmap = sideBitmap,
                showTryAgain = false
            )
        }

        // Home. Start scan → Live Scan; history entry → History Scan; guide → Guide Detail.
        composable(Screen.Home.route) {
            HomeScreen(
                onNewScan = {
                    controller.navigate(Screen.LiveScan.route)
                },
                onScanSelected = { scanId ->
                    controller.navigate(Screen.HistoryScan.createRoute(scanId))
                },
                onGuideSelected = { guide ->
                    com.melvirio.facialanalysis.data.models.GuideHolder.currentGuide = guide
                    controller.navigate(Screen.GuideDetail.route)
                }
            )
        }

        // Live Scan.
        // onScanComplete stores bitmaps in ScanDataHolder then navigates to FacialMetrics.
        composable(Screen.LiveScan.route) {
            LiveScanScreen(
                onScanComplete = { front, side ->
                    com.melvirio.facialanalysis.data.models.ScanDataHolder.frontBitmap = front
                    com.melvirio.facialanalysis.data.models.ScanDataHolder.sideBitmap  = side
                    controller.navigate(Screen.FacialMetrics.route)
                },
                onBack = { controller.popBackStack() }
            )
        }

        // Facial Metrics.
        // Reads bitmaps from ScanDataHolder; pops back if they are missing.
        composable(Screen.FacialMetrics.route) {
            val front = com.melvirio.facialanalysis.data.models.ScanDataHolder.frontBitmap
            val side  = com.melvirio.facialanalysis.data.models.ScanDataHolder.sideBitmap
            // Both bitmaps must be present. A missing one sends the user back rather than showing
            // metrics.
            if (front != null && side != null) {
                FacialMetricsScreen(
                    frontBitmap          = front,
                    sideBitmap           = side,
                    onGenerateResults = { energyScores ->
                        // Store the computed metrics for the Story Results destination
                        com.melvirio.facialanalysis.data.models.ScanDataHolder.computedMetrics = energyScores
                        controller.navigate(Screen.StoryResults.route)
                    },
                    onBack = { controller.popBackStack() }
                )
            } else {
                // Bitmaps missing — pop back silently
                LaunchedEffect(Unit) { controller.popBackStack() }
            }
        }

        // Guide Detail — reads GuideHolder.currentGuide
        composable(Screen.GuideDetail.route) {
            val guide = com.melvirio.facialanalysis.data.models.GuideHolder.currentGuide
            // When no guide is held, this destination composes nothing.
            if (guide != null) {
                GuideDetailScreen(
                    guide = guide,
                    onBack = { controller.popBackStack() }
                )
            }
        }

        // History Scan — opened by scanId from the route arguments
        composable(Screen.HistoryScan.route) { backStack ->
            val scanId = backStack.arguments?.getString("scanId")?.toLongOrNull()
            // A missing or non-numeric scanId fails toLongOrNull, and the destination then
            // composes nothing.
            if (scanId != null) {
                HistoryScanScreen(
                    scanId = scanId,
                    onClose = { controller.popBackStack() }
                )
            }
        }
    }
}
