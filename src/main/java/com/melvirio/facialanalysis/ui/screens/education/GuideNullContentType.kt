package com.melvirio.facialanalysis.ui.screens.education

/**
 * Default content type of the guide grid items: always null.
 */
internal object GuideNullContentType : (Any?) -> Any? {
    /**
     * Returns null for every item, so all guide cards share one content type.
     */
    override fun invoke(item: Any?): Any? { return null }
}
