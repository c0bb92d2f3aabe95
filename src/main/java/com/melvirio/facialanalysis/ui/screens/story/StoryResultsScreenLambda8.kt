/*
 * Wraps a fixed set of story screen values in a function object that fills a LazyListScope, so it
 * can be passed wherever a (LazyListScope) -> Unit is expected. The state holders stay shared with
 * whoever created them, so reads made inside the list see later writes, while plain values stay
 * fixed for the life of the instance.
 */
package com.melvirio.facialanalysis.ui.screens.story

import android.graphics.Bitmap
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

@Suppress("LambdaName")
class StoryResultsScreenLambda8(
    private val currentPage: Int,
    private val totalPages: Int,
    private val isHistoryView: Boolean,
    private val onComplete: () -> Unit,
    private val showContent: MutableState<*>,
    private val frontBitmap: Bitmap?,
    private val scoreState: MutableState<*>,
    private val title: String,
    private val progress: MutableFloatState,
    private val selected: MutableState<*>,
    private val selectedIndex: MutableIntState,
    private val ratioX: Double,
    private val ratioY: Double,
    private val visible: MutableState<*>,
    private val onDismiss: () -> Unit,
) : (LazyListScope) -> Unit {
    /**
     * Each call forwards every captured value unchanged to storyResultsScreenLambda, and the scope
     * passed in is the only argument that can differ between calls.
     */
    override fun invoke(scope: LazyListScope) = storyResultsScreenLambda(
        currentPage = currentPage,
        totalPages = totalPages,
        isHistoryView = isHistoryView,
        onComplete = onComplete,
        showContent = showContent,
        frontBitmap = frontBitmap,
        scoreState = scoreState,
        title = title,
        progress = progress,
        selected = selected,
        selectedIndex = selectedIndex,
        ratioX = ratioX,
        ratioY = ratioY,
        visible = visible,
        onDismiss = onDismiss,
        scope = scope,
    )
}
