/*
 * Closes the face landmarker service when the Compose effect that holds it is disposed; if the
 * service is null, disposal does nothing.
 */
package com.melvirio.facialanalysis.ui.screens.onboarding

import androidx.compose.runtime.DisposableEffectResult

import com.melvirio.facialanalysis.data.mediapipe.FaceLandmarkerService

class LandmarkerDisposableEffect(
    private val landmarkerService: FaceLandmarkerService?
) : DisposableEffectResult {
    override fun dispose() {
        landmarkerService?.close()
    }
}
