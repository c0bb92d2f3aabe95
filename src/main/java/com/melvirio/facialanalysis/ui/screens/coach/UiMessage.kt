package com.melvirio.facialanalysis.ui.screens.coach

/**
 * One chat line as the coach screen shows it.
 */
internal data class UiMessage(
    val id: String,
    val content: String,
    val isUser: Boolean,
)
