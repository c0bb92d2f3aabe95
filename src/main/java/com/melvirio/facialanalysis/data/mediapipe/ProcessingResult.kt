/*
 * Holds one image's processing output: its bitmaps, detected landmarks and inference time.
 */
package com.melvirio.facialanalysis.data.mediapipe

import android.graphics.Bitmap
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark

/**
 * Result of processing a single image.
 */
data class ProcessingResult(
    val originalImage: Bitmap,
    val processedImage: Bitmap,
    val landmarks: List<NormalizedLandmark>,
    val inferenceTime: Long
) {
    /**
     * Maps each landmark through LandmarkData.from, preserving order.
     */
    fun encodedLandmarks(): List<LandmarkData> = landmarks.map { LandmarkData.from(it) }
}
