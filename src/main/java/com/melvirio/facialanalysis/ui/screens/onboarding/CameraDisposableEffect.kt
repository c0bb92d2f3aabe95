/*
 * Shuts down the camera executor and unbinds all use cases from the camera provider when the
 * Compose effect that holds it is disposed.
 */
package com.melvirio.facialanalysis.ui.screens.onboarding

import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import java.util.concurrent.ExecutorService

class CameraDisposableEffect(
    private val cameraExecutor: ExecutorService,
    private val providerRef: MutableState<ProcessCameraProvider?>
) : DisposableEffectResult {
    override fun dispose() {
        cameraExecutor.shutdown()
        // If no provider was ever stored in the state, the null check skips unbinding.
        providerRef.value?.unbindAll()
    }
}
