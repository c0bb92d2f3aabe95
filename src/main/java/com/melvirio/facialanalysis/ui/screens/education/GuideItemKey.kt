package com.melvirio.facialanalysis.ui.screens.education

import com.melvirio.facialanalysis.data.gcp.Guide

/** Maps an index of the guide grid to the key of the item at that index. */
internal class GuideItemKey(
    private val key: (Guide) -> Any,
    private val items: List<Guide>
) : (Int) -> Any {
    /**
     * idx must lie within items, or the list lookup throws.
     */
    override fun invoke(idx: Int): Any { return key(items[idx]) }
}
