package com.melvirio.facialanalysis.ui.screens.education

/**
 * Default content type of the category list items: always null.
 */
internal object CategoryNullContentType : (Any?) -> Any? {
    /**
     * Returns null for every item, so all category items share one content type.
     */
    override fun invoke(item: Any?): Any? { return null }
}
