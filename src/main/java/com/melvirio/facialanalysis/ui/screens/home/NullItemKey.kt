package com.melvirio.facialanalysis.ui.screens.home

/**
 * Returns null for every item, whatever its type.
 */
internal object NullItemKey : (Any) -> Void? {
    override fun invoke(item: Any): Void? = null
}
