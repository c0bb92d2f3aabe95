/*
 * Content-type function that returns null for every item it receives.
 */
package com.melvirio.facialanalysis.ui.screens.home

internal object ScanNullContentType : (Any) -> Void? {
    override fun invoke(item: Any): Void? = null
}
