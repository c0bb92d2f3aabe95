/*
 * Navigation routes as a closed set of singletons, each carrying its route string; only
 * HistoryScan has an argument placeholder.
 */
package com.melvirio.facialanalysis.navigation

sealed class Screen(val route: String) {
    object Launch : Screen("launch")
    object Onboarding : Screen("onboarding")
    object Paywall : Screen("paywall")
    object StoryResults : Screen("story_results")
    object Home : Screen("home")
    object LiveScan : Screen("live_scan")
    object FacialMetrics : Screen("facial_metrics")
    object GuideDetail : Screen("guide_detail")
    object HistoryScan : Screen("history_scan/{scanId}") {
        /**
         * Fills the scanId placeholder, e.g. 42 gives history_scan/42.
         */
        fun createRoute(scanId: Long) = "history_scan/$scanId"
    }
}
