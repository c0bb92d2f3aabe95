/*
 * Bundles named numeric metrics, text and a timestamp for kotlinx.serialization; the timestamp's
 * format goes unchecked.
 */
package com.melvirio.facialanalysis.data.gcp

import kotlinx.serialization.Serializable

@Serializable
data class GCPPredictRequest(
    val metrics: Map<String, Double>,
    val bpText: String,
    val createdAtISO8601: String
)
