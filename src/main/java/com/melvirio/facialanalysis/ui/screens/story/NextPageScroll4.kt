package com.melvirio.facialanalysis.ui.screens.story

import androidx.compose.foundation.pager.PagerState

internal class NextPageScroll4(
    private val pagerState: PagerState,
    private val page: Int
) {
    /**
     * Suspends until the scroll animation ends, so call it from a coroutine.
     */
    suspend fun run() {
        pagerState.animateScrollToPage(page + 1)
    }
}
