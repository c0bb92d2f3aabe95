/*
 * Fades in a shared, fixed content block once showContent turns true.
 */
package com.melvirio.facialanalysis.ui.screens.story

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class ReportPage1OverviewItemFade(
    private val showContent: MutableState<Boolean>,
) {
    /**
     * Reading showContent.value during composition recomposes this item whenever the flag changes.
     * The fade lasts 600 ms, and since no exit is given, the default exit runs when the flag turns
     * false.
     */
    @Composable
    operator fun invoke(it: LazyItemScope) = AnimatedVisibility(
        visible = showContent.value,
        enter = fadeIn(tween(600)),
        content = { with(GoldDividerLine) { Content() } },
    )
}
