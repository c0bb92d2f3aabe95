/*
 * Runs face landmark detection on a front and a side photo, computes metrics from the first face
 * found in each, and publishes the landmarks, metrics and a done flag to Compose state. One
 * still-image service handles both photos and is closed after the side pass. Status text and the
 * final state writes run on the main dispatcher. Detection and metric work run on whatever
 * dispatcher the caller uses.
 */
package com.melvirio.facialanalysis.ui.screens.scan

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import androidx.compose.runtime.MutableState
import com.melvirio.facialanalysis.data.mediapipe.FaceLandmarkerService
import com.melvirio.facialanalysis.data.mediapipe.FacialMetricsCalculator
import com.melvirio.facialanalysis.data.mediapipe.ProfileType
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun analyzeProfiles(
    frontBitmap: Bitmap,
    sideBitmap: Bitmap,
    context: Context,
    processingStatus: MutableState<String>,
    frontLandmarks: MutableState<List<NormalizedLandmark>>,
    sideLandmarks: MutableState<List<NormalizedLandmark>>,
    frontMetrics: MutableState<Map<String, Double>>,
    sideMetrics: MutableState<Map<String, Double>>,
    isProcessing: MutableState<Boolean>
) {
    Log.d("TheMonkey", "FacialMetrics: front=${frontBitmap.width}x${frontBitmap.height}, side=${sideBitmap.width}x${sideBitmap.height}")
    // Low confidence thresholds for still-image detection
    val service = FaceLandmarkerService.createStillImageService(context, minFaceDetectionConfidence = 0.30f, minFacePresenceConfidence = 0.30f, minTrackingConfidence = 0.30f)
    // A null service skips both detect calls, so both landmark lists stay empty and both metric
    // maps stay empty.
    Log.d("TheMonkey", "FacialMetrics: service=${if (service != null) "OK" else "NULL - model failed to load!"}")
    withContext(Dispatchers.Main) { processingStatus.value = "Mapping front profile..." }
    val fResult = service?.detect(frontBitmap)
    // Only the first face's landmark list is kept; a missing result or no face gives an empty
    // list.
    val fLm = fResult?.faceLandmarkerResult?.faceLandmarks()?.firstOrNull() ?: emptyList()
    Log.d("TheMonkey", "FacialMetrics: front landmarks=${fLm.size}")
    // Pixel width and height go along with the landmarks, which MediaPipe returns as normalized
    // coordinates.
    val fM = if (fLm.isNotEmpty()) FacialMetricsCalculator.calculateMetrics(fLm, frontBitmap.width, frontBitmap.height, ProfileType.FRONT) else emptyMap<String, Double>()
    Log.d("TheMonkey", "FacialMetrics: front metrics=${fM.keys}")
    withContext(Dispatchers.Main) { processingStatus.value = "Mapping side profile..." }
    val sResult = service?.detect(sideBitmap)
    val sLm = sResult?.faceLandmarkerResult?.faceLandmarks()?.firstOrNull() ?: emptyList()
    Log.d("TheMonkey", "FacialMetrics: side landmarks=${sLm.size}")
    val sM = if (sLm.isNotEmpty()) FacialMetricsCalculator.calculateMetrics(sLm, sideBitmap.width, sideBitmap.height, ProfileType.SIDE) else emptyMap<String, Double>()
    Log.d("TheMonkey", "FacialMetrics: side metrics=${sM.keys}")
    service?.close()
    // All four results and the flag are written in one main-thread block, and isProcessing turns
    // false only here.
    withContext(Dispatchers.Main) {
        frontLandmarks.value = fLm
        sideLandmarks.value = sLm
        frontMetrics.value = fM
        sideMetrics.value = sM
        isProcessing.value = false
    }
}
