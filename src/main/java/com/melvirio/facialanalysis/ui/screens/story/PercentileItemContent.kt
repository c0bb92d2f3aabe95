package com.melvirio.facialanalysis.ui.screens.story

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.core.tween
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

// ─── Percentile item — fade in ────────────────────────────────────────────────

private class PercentileItemContent(
    private val showPercentile: MutableState<Boolean>,
    private val animPercentile: MutableIntState,
) {
    @Composable
    fun LazyItemScope.Content() {
        // Fades in over 600 ms from fully transparent whenever showPercentile becomes true; the
        // exit animation keeps the AnimatedVisibility default.
        AnimatedVisibility(
            visible = showPercentile.value,
            enter = fadeIn(tween(600), initialAlpha = 0f)
        ) {
            // Passes the state holder rather than its value, so this scope never reads the
            // percentile and its changes don't recompose this item.
            PercentileBarContent(animPercentile = animPercentile)
        }
    }

}
