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

class ReportPage1OverviewListContent(
    private val currentPage: Int,
    private val totalPages: Int,
    private val isHistoryView: Boolean,
    private val onComplete: () -> Unit,
    private val showContent: MutableState<Boolean>,
    private val frontBitmap: Bitmap?,
    private val ratingState: MutableState<String>,
    private val title: String,
    private val progress: MutableFloatState,
    private val showPercentile: MutableState<Boolean>,
    private val animPercentile: MutableIntState,
    private val potentialPsl: Double,
    private val pslScore: Double,
    private val showNav: MutableState<Boolean>,
    private val onNext: () -> Unit,
) : (LazyListScope) -> Unit {
    /**
     * Each call forwards every captured value unchanged to reportPage1OverviewItems, and the scope
     * passed in is the only argument that can differ between calls.
     */
    override fun invoke(scope: LazyListScope) = reportPage1OverviewItems(
        currentPage = currentPage,
        totalPages = totalPages,
        isHistoryView = isHistoryView,
        onComplete = onComplete,
        showContent = showContent,
        frontBitmap = frontBitmap,
        ratingState = ratingState,
        title = title,
        progress = progress,
        showPercentile = showPercentile,
        animPercentile = animPercentile,
        potentialPsl = potentialPsl,
        pslScore = pslScore,
        showNav = showNav,
        onNext = onNext,
        scope = scope,
    )
}
