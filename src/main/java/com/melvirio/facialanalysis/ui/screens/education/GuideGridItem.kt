package com.melvirio.facialanalysis.ui.screens.education

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.melvirio.facialanalysis.data.gcp.Guide

/**
 * Item content of the guide grid: one card per guide that reports clicks to
 * [onGuideClick].
 */
internal class GuideGridItem(
    private val items: List<Guide>,
    private val onGuideClick: (Guide) -> Unit
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, idx: Int) {
        val guide = items[idx]
        // Keyed on both the callback and the guide, so a new handler or a different guide at this
        // index rebuilds the action.
        val onClick = remember(onGuideClick, guide) {
            GuideClickAction(onGuideClick, guide)
        }
        GuideCard(guide, onClick)
    }
}
