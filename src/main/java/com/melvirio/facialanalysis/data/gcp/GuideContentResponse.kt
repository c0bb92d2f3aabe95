/*
 * Serializable holder for two required strings; decoding fails if either key is missing.
 */
package com.melvirio.facialanalysis.data.gcp

import kotlinx.serialization.Serializable

@Serializable
data class GuideContentResponse(
    val markdownUrl: String,
    val thumbnailUrl: String
)
