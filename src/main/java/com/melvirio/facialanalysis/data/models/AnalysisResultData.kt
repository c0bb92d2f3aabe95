/*
 * Builds a serializable summary of a FacialAnalysis, copying its rating, potential, percentile and
 * metrics.
 */
package com.melvirio.facialanalysis.data.models

import kotlinx.serialization.Serializable

/**
 * Compact analysis result (no landmarks, no images).
 */
@Serializable
data class AnalysisResultData(
    val rating: String,
    val ratingNumeric: Int,
    val potential: String,
    val potentialNumeric: Int,
    val percentile: Int,
    val metrics: Map<String, Double>
) {
    companion object {
        fun from(analysis: FacialAnalysis): AnalysisResultData? {
            // If the rating is missing, the result is null rather than a record filled with
            // defaults.
            if (analysis.rating == null || analysis.ratingNumeric == null) return null
            // Runs before potential is read below; if a potential field is still null, the
            // fallbacks store an empty string or 0.
            analysis.calculatePotential()

            return AnalysisResultData(
                rating = analysis.rating ?: "",
                ratingNumeric = analysis.ratingNumeric ?: 0,
                potential = analysis.potential ?: "",
                potentialNumeric = analysis.potentialNumeric ?: 0,
                percentile = analysis.getPercentile(),
                metrics = analysis.metrics
            )
        }
    }
}
