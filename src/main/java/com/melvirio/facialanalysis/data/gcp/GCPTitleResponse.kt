/*
 * Serializable payload holding one required title string.
 */
package com.melvirio.facialanalysis.data.gcp

import kotlinx.serialization.Serializable

@Serializable
data class GCPTitleResponse(
    val title: String
)
