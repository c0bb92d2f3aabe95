/*
 * Holds one landmark's x, y and z as a @Serializable value, so landmark sets can be encoded with
 * kotlinx.serialization. from copies the three coordinates out of a MediaPipe NormalizedLandmark.
 */
package com.melvirio.facialanalysis.data.mediapipe

import com.google.mediapipe.tasks.components.containers.NormalizedLandmark
import kotlinx.serialization.Serializable

// ============================================
// CORE LANDMARK DATA CLASS
// ============================================

@Serializable
data class LandmarkData(
    val x: Float,
    val y: Float,
    val z: Float
) {
    companion object {
        /**
         * Convert MediaPipe NormalizedLandmark to our @Serializable LandmarkData
         */
        fun from(landmark: NormalizedLandmark): LandmarkData {
            return LandmarkData(
                x = landmark.x(),
                y = landmark.y(),
                z = landmark.z()
            )
        }
    }
}
