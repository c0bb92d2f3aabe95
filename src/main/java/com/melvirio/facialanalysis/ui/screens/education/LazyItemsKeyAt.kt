package com.melvirio.facialanalysis.ui.screens.education

/**
 * Maps an index of the category list to the key of the item at that index.
 */
internal class LazyItemsKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * idx must lie within items, or the list lookup throws.
     */
    override fun invoke(idx: Int): Any? { return key(items[idx]) }
}
