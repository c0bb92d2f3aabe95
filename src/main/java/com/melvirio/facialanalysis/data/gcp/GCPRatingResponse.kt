/*
 * Serializable rating payload: only rating is required, and the other fields fall back to zero or
 * null when absent.
 */
package com.melvirio.facialanalysis.data.gcp

import kotlinx.serialization.Serializable

@Serializable
data class GCPRatingResponse(
    val rating: String,
    val rating_numeric: Double = 0.0,
    val bpText: String? = null,
    val createdAtISO8601: String? = null,
    val probabilities: List<Double>? = null
)
