package com.melvirio.facialanalysis.ui.screens.education

import com.melvirio.facialanalysis.data.gcp.Guide

/**
 * Click action of a guide card: passes [guide] to [onGuideClick].
 */
internal class GuideClickAction(
    private val onGuideClick: (Guide) -> Unit,
    private val guide: Guide
) : () -> Unit {
    override fun invoke() {
        // Passes the guide captured when the card was built, without looking it up again.
        onGuideClick(guide)
    }
}
