/*
 * Turns a list index into a key by applying the key function to the scan at that index.
 */
package com.melvirio.facialanalysis.ui.screens.home

import com.melvirio.facialanalysis.data.database.ScanHistory

internal class ScanItemKey(
    private val key: (ScanHistory) -> Any,
    private val items: List<ScanHistory>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
