/*
 * Renders one lazy list item with two animated sections that both read the shared showPercentile
 * state, so setting it once reveals the percentile text and the bar driven by animPercentile
 * together.
 */
package com.melvirio.facialanalysis.ui.screens.story

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.core.tween
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

// ─── Percentile item — fade in ────────────────────────────────────────────────

/**
 * `LazyListScope.item` block of ReportPage1Overview that fades and slides in the percentile
 * section once `showPercentile` is set.
 */
internal class PercentileItemContent(
    private val showPercentile: MutableState<Boolean>,
    private val animPercentile: MutableIntState,
    private val potentialPsl: Double,
    private val pslScore: Double
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // Only the fade waits 300 ms. The slide keeps its default spec, so it starts at once from
        // 20 px below, and the fade ends at 800 ms.
        AnimatedVisibility(
            visible = showPercentile.value,
            enter = fadeIn(animationSpec = tween(500, delayMillis = 300)) + slideInVertically(initialOffsetY = { 20 })
        ) {
            PslPercentileContent(potentialPsl = potentialPsl, pslScore = pslScore)
        }
        scope.Content()
    }

    @Composable
    fun LazyItemScope.Content() {
        // Fades in over 600 ms with no delay, so the bar is fully visible before the section above
        // finishes its fade.
        AnimatedVisibility(
            visible = showPercentile.value,
            enter = fadeIn(tween(600), initialAlpha = 0f)
        ) {
            PercentileBarContent(animPercentile = animPercentile)
        }
    }

}
