package com.melvirio.facialanalysis.ui.screens.onboarding

import android.graphics.Bitmap
import android.graphics.Matrix
import android.util.Log
import androidx.camera.core.AspectRatio
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.melvirio.facialanalysis.data.mediapipe.FaceLandmarkerService
import com.melvirio.facialanalysis.ui.components.GradientButton
import com.melvirio.facialanalysis.ui.theme.ascensionTextPrimary
import java.util.concurrent.Executors
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.withContext

/**
 * The latest camera frame of step 5, upright and mirrored like a selfie. The camera analyzer writes
 * it on the main thread; the step looks for a face in each new frame.
 */
internal val onboardingCameraFrame = mutableStateOf<Bitmap?>(null)

/**
 * Step 5: takes the front photo, then the side photo, with the front camera. A photo can only be
 * taken from a frame in which a face was found.
 */
@Composable
fun OnboardingScreen6(
    onNext: () -> Unit,
    onBitmaps: (front: Bitmap, side: Bitmap) -> Unit
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // One thread runs the analyzer and the face detection in turn, so the landmarker is never used
    // concurrently.
    val cameraExecutor = remember { Executors.newSingleThreadExecutor() }
    val providerRef = remember { mutableStateOf<ProcessCameraProvider?>(null) }
    val landmarkerService = remember(context) {
        FaceLandmarkerService.createVideoModeService(
            context,
            minFaceDetectionConfidence = 0.3f,
            minFacePresenceConfidence = 0.3f,
            minTrackingConfidence = 0.3f,
        )
    }
    // The latest frame with a face in it; null disables capture.
    var faceFrame by remember { mutableStateOf<Bitmap?>(null) }
    var frontBitmap by remember { mutableStateOf<Bitmap?>(null) }
    val previewView = remember {
        PreviewView(context).apply { scaleType = PreviewView.ScaleType.FILL_CENTER }
    }

    DisposableEffect(Unit) { CameraDisposableEffect(cameraExecutor, providerRef) }
    DisposableEffect(landmarkerService) { LandmarkerDisposableEffect(landmarkerService) }

    LaunchedEffect(Unit) {
        try {
            val cameraProvider = ProcessCameraProvider.getInstance(context).get()
            providerRef.value = cameraProvider
            cameraProvider.unbindAll()

            val preview = Preview.Builder().build().also { p ->
                p.setSurfaceProvider(previewView.surfaceProvider)
            }
            val analysis = ImageAnalysis.Builder()
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .setTargetAspectRatio(AspectRatio.RATIO_16_9)
                .build()
            analysis.setAnalyzer(cameraExecutor) { proxy ->
                try {
                    // Rotated upright, then mirrored like a selfie, as in the live scan.
                    val matrix = Matrix().apply {
                        postRotate(proxy.imageInfo.rotationDegrees.toFloat())
                        postScale(-1f, 1f)
                    }
                    val bitmap = proxy.toBitmap()
                    val frame = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
                    ContextCompat.getMainExecutor(context).execute { onboardingCameraFrame.value = frame }
                } catch (e: Exception) {
                    Log.e("TheMonkey", "Onboarding frame error: ${e.message}")
                } finally {
                    // CameraX sends no further frames until the proxy is closed.
                    proxy.close()
                }
            }
            cameraProvider.bindToLifecycle(lifecycleOwner, CameraSelector.DEFAULT_FRONT_CAMERA, preview, analysis)
        } catch (e: Exception) {
            Log.e("TheMonkey", "Camera bind failed: ${e.message}")
        }
    }

    // Each new frame is checked for a face on the camera thread.
    val frame = onboardingCameraFrame.value
    LaunchedEffect(frame) {
        if (frame == null) return@LaunchedEffect
        val faceFound = withContext(cameraExecutor.asCoroutineDispatcher()) {
            landmarkerService?.detectForVideo(frame, System.currentTimeMillis())
                ?.faceLandmarkerResult?.faceLandmarks()?.isNotEmpty() == true
        }
        faceFrame = if (faceFound) frame else null
    }

    Box(modifier = Modifier.fillMaxSize()) {
        AndroidView(factory = { previewView }, modifier = Modifier.fillMaxSize())

        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .padding(horizontal = 28.dp),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = if (frontBitmap == null) "Face forward, look straight ahead" else "Turn to your left side",
                style = MaterialTheme.typography.headlineLarge,
                color = ascensionTextPrimary,
                modifier = Modifier.padding(top = 40.dp)
            )

            GradientButton(
                text = if (frontBitmap == null) "Take front photo" else "Take side photo",
                onClick = {
                    val captured = faceFrame ?: return@GradientButton
                    // Each photo needs a face found in a later frame, which also keeps a double tap
                    // from taking two.
                    faceFrame = null
                    val front = frontBitmap
                    if (front == null) {
                        frontBitmap = captured
                    } else {
                        onBitmaps(front, captured)
                        onNext()
                    }
                },
                modifier = Modifier.padding(bottom = 40.dp),
                enabled = faceFrame != null
            )
        }
    }
}
