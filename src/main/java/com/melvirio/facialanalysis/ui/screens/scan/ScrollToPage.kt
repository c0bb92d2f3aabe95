/*
 * Suspends until the pager's animated scroll to page i is done.
 */
package com.melvirio.facialanalysis.ui.screens.scan

import androidx.compose.foundation.pager.PagerState

suspend fun scrollToPage(state: PagerState, i: Int) {
    state.animateScrollToPage(i)
}
