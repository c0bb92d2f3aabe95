package com.melvirio.facialanalysis.ui.screens.education

/**
 * Maps an index of the category list to the key of the item at that index.
 */
internal class CategoryItemKey(
    private val key: (String) -> Any,
    private val items: List<String>
) : (Int) -> Any {
    /**
     * idx must lie within items, or the list lookup throws.
     */
    override fun invoke(idx: Int): Any { return key(items[idx]) }
}
