/*
 * Plain holder pairing a possibly null MediaPipe face landmark result with its measured duration.
 */
package com.melvirio.facialanalysis.data.mediapipe

import com.google.mediapipe.tasks.vision.facelandmarker.FaceLandmarkerResult

data class DetectionResult(
    val faceLandmarkerResult: FaceLandmarkerResult?,
    val inferenceTime: Long
)
