/*
 * Serializable pair of required lists, strengths and weaknesses; each may be empty but must be
 * present.
 */
package com.melvirio.facialanalysis.data.gcp

import kotlinx.serialization.Serializable

@Serializable
data class StoryResultsResponse(
    val strengths: List<StrengthItem>,
    val weaknesses: List<WeaknessItem>
)
