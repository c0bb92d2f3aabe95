/*
 * Reveals the front-profile card when showContent turns true and leaves the card drawing to
 * ReportPage1OverviewItemFrontBitmapContent.
 */
package com.melvirio.facialanalysis.ui.screens.story

import android.graphics.Bitmap
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class ReportPage1OverviewItemFrontBitmap(
    private val showContent: MutableState<Boolean>,
    private val frontBitmap: Bitmap?,
) {
    /**
     * The fade waits 100 ms and then runs for 600 ms, so it trails the undelayed 600 ms item fade.
     * At the same time the card slides up from 30 pixels below its final position.
     */
    @Composable
    operator fun invoke(it: LazyItemScope) = AnimatedVisibility(
        visible = showContent.value,
        enter = fadeIn(tween(600, delayMillis = 100)) + slideInVertically(
            initialOffsetY = { 30 },
        ),
        content = {
            ReportPage1OverviewItemFrontBitmapContent(
                frontBitmap = frontBitmap,
            )(this)
        },
    )
}
