/*
 * Adapts a per-scan content-type function to the index-based form a lazy list asks for, by looking
 * up each index in items.
 */
package com.melvirio.facialanalysis.ui.screens.home

import com.melvirio.facialanalysis.data.database.ScanHistory

internal class ScanItemContentType(
    private val contentType: (ScanHistory) -> Any?,
    private val items: List<ScanHistory>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
