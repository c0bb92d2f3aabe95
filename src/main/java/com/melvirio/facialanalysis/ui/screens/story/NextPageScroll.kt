/*
 * Suspending run animates the pager one page past the stored page, e.g. page 3 scrolls to 4.
 */
package com.melvirio.facialanalysis.ui.screens.story

import androidx.compose.foundation.pager.PagerState

internal class NextPageScroll(
    private val pagerState: PagerState,
    private val page: Int
) {
    suspend fun run() {
        pagerState.animateScrollToPage(page + 1)
    }
}
