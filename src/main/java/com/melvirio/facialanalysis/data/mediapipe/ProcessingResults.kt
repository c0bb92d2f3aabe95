package com.melvirio.facialanalysis.data.mediapipe

/**
 * Results of dual-profile processing (optional front/side).
 */
data class ProcessingResults(
    val front: ProcessingResult?,
    val side: ProcessingResult?
)
