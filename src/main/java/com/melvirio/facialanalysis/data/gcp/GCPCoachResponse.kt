/*
 * Holds one text reply, encoded and decoded by kotlinx.serialization through its response field.
 */
package com.melvirio.facialanalysis.data.gcp

import kotlinx.serialization.Serializable

@Serializable
data class GCPCoachResponse(
    val response: String
)
