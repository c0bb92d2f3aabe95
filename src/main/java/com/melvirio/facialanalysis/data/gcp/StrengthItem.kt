/*
 * Serializable item pairing a text with a Double score; both fields must be present when decoding.
 */
package com.melvirio.facialanalysis.data.gcp

import kotlinx.serialization.Serializable

@Serializable
data class StrengthItem(
    val text: String,
    val score: Double
)
