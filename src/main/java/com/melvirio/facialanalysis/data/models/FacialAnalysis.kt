/*
 * Holds one facial analysis: captured and processed bitmaps, landmark lists, processing times,
 * named metrics and a rating. Set ratingNumeric before calling calculatePotential, which writes
 * potentialNumeric and potential together; getPercentile reads ratingNumeric each call.
 */
package com.melvirio.facialanalysis.data.models

import android.graphics.Bitmap
import com.melvirio.facialanalysis.data.mediapipe.LandmarkData
import java.util.UUID

/**
 * Complete facial analysis with metrics and rating
 */
data class FacialAnalysis(
    val id: String = UUID.randomUUID().toString(),
    val createdAt: Long = System.currentTimeMillis(),
    
    // Images
    var frontProfileImage: Bitmap? = null,
    var sideProfileImage: Bitmap? = null,
    var processedFrontImage: Bitmap? = null,
    var processedSideImage: Bitmap? = null,
    
    // Landmarks
    var frontLandmarks: List<LandmarkData>? = null,
    var sideLandmarks: List<LandmarkData>? = null,
    
    // Processing times
    var frontProcessingTime: Long = 0,
    var sideProcessingTime: Long = 0,
    
    // Facial metrics
    var metrics: Map<String, Double> = emptyMap(),
    
    // Rating
    var rating: String? = null,
    var ratingNumeric: Int? = null,
    var potential: String? = null,
    var potentialNumeric: Int? = null,
    var probabilities: List<Double>? = null,
) {
    /**
     * Sets the potential to one step above the current rating, capped at 10
     */
    fun calculatePotential() {
        // With no rating, any earlier potential fields are left unchanged.
        if (ratingNumeric == null) return
        // The cap works only from above: 9 becomes 10, 10 stays 10, while 0 becomes 1 and -5
        // becomes -4.
        val potentialValue = minOf(10, ratingNumeric!! + 1)
        potentialNumeric = potentialValue
        potential = ratingLabelFromNumeric(potentialValue)
    }

    private fun ratingLabelFromNumeric(value: Int): String {
        // Values outside 1..10 map to "Unknown", so rating -5 gives potential "Unknown".
        return when (value) {
            10 -> "CHAD"
            9 -> "CL"
            7, 8 -> "HTN"
            5, 6 -> "MTN"
            3, 4 -> "LTN"
            1, 2 -> "SUB5"
            else -> "Unknown"
        }
    }
    
    /**
     * Get percentile rank based on rating
     */
    fun getPercentile(): Int {
        // A null or out-of-range rating returns 50, the same as rating 6.
        return when (ratingNumeric) {
            10 -> 99
            9 -> 95
            8 -> 85
            7 -> 70
            6 -> 50
            5 -> 35
            4 -> 20
            3 -> 10
            2 -> 5
            1 -> 2
            else -> 50
        }
    }
}
