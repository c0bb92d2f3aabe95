/*
 * Content-type function that returns null for any conversation item.
 */
package com.melvirio.facialanalysis.ui.screens.coach

internal object ConversationNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
