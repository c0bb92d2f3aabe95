/*
 * Renders PageNavRow inside AnimatedVisibility, gated by a MutableState shared with whoever
 * created the item. That holder decides when the row appears by setting showNav. Because invoke
 * reads showNav.value during composition, the item recomposes whenever that value changes.
 */
package com.melvirio.facialanalysis.ui.screens.story

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.core.tween
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * `LazyListScope.item` block of ReportPage1Overview that fades and slides in the page
 * navigation row once `showNav` is set.
 */
internal class NavAnimatedItem(
    private val showNav: MutableState<Boolean>,
    private val currentPage: Int,
    private val totalPages: Int,
    private val onNext: () -> Unit,
    private val onComplete: () -> Unit
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // The enter transition pairs a 500 ms fade with no delay and a slide up from 40 pixels
        // below the row's final spot. No exit is given, so the library default exit applies if
        // showNav turns false.
        AnimatedVisibility(
            visible = showNav.value,
            enter = fadeIn(animationSpec = tween(500, delayMillis = 0)) + slideInVertically(initialOffsetY = { 40 })
        ) {
            PageNavRow(
                currentPage = currentPage,
                totalPages = totalPages,
                onNext = onNext,
                onComplete = onComplete
            )
        }
    }
}
