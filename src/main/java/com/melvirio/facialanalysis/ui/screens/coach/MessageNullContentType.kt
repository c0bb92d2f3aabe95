/*
 * Content-type function that returns null for any message item.
 */
package com.melvirio.facialanalysis.ui.screens.coach

internal object MessageNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
