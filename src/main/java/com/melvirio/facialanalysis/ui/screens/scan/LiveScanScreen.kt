/*
 * Runs a two-step face capture (front, then side) from a live camera feed and hands both pictures
 * to the caller. A CameraX analyzer on a background thread turns each frame into an upright
 * bitmap, mirrored for the front camera. It runs face-landmark detection at most once every 33 ms
 * and posts the landmarks and frame size to Compose state on the main thread. drawLandmarkOverlay
 * maps those normalized landmarks onto the screen with the same cover-and-crop scaling as the
 * preview, then draws measurement lines and labels for the current phase. The capture button
 * copies the analyzer's most recent frame, and a completed pair is recorded with ScanRateLimit
 * before onScanComplete is called.
 */
package com.melvirio.facialanalysis.ui.screens.scan

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.YuvImage
import android.util.Log
import android.widget.Toast
import androidx.camera.core.AspectRatio
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsTopHeight
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.melvirio.facialanalysis.data.mediapipe.FaceLandmarkerService
import com.melvirio.facialanalysis.data.mediapipe.FacialMetricsCalculator.LandmarkIndices
import com.melvirio.facialanalysis.data.mediapipe.ProfileType
import com.melvirio.facialanalysis.ui.theme.ascensionBackground
import com.melvirio.facialanalysis.ui.theme.ascensionSurfaceElevated
import com.melvirio.facialanalysis.ui.theme.ascensionTextMuted
import com.melvirio.facialanalysis.ui.theme.ascensionTextPrimary
import com.melvirio.facialanalysis.ui.theme.ascensionTextSecondary
import com.melvirio.facialanalysis.ui.theme.ascensionTextTertiary
import com.melvirio.facialanalysis.ui.theme.goldMid
import com.melvirio.facialanalysis.ui.theme.instrumentSerif
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark
import java.io.ByteArrayOutputStream
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.atan2
import kotlin.math.hypot

/**
 * Hosts the whole scan flow. onScanComplete fires once, after the side capture, with the front
 * copy stored earlier and the new side copy. onBack is wired to the header back button and to the
 * blocking screen's button.
 */
@Composable
fun LiveScanScreen(
    onScanComplete: (frontBitmap: Bitmap?, sideBitmap: Bitmap?) -> Unit,
    onBack: () -> Unit,
) {
    val context        = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current

    // ── Rate limit gate ────────────────────────────────────────────────────
    if (!ScanRateLimit.canScanToday(context)) {
        // When ScanRateLimit refuses a scan today, only the blocking screen is composed. The
        // function returns before any camera, state or effect below is created.
        RateLimitScreen(onBack = onBack)
        return
    }

    // ── Hide status bar for full-screen camera ─────────────────────────────
    val view = LocalView.current
    // View.isInEditMode is true in layout preview tooling, where there is no real Activity window
    // to change.
    if (!view.isInEditMode) {
        DisposableEffect(Unit) {
            // Casts the view's context straight to an Activity, so this screen must be composed
            // inside an Activity context for the window calls to work.
            val window = (view.context as android.app.Activity).window
            // With decor fitting off, the camera draws behind the system bars. The status-bar
            // spacer in the top bar still reserves the inset height for the controls.
            WindowCompat.setDecorFitsSystemWindows(window, false)
            val insetsController = WindowCompat.getInsetsController(window, view)
            insetsController.hide(WindowInsetsCompat.Type.systemBars())
            // Hidden bars reappear briefly on a swipe from the edge and then hide again, instead
            // of staying visible.
            insetsController.systemBarsBehavior =
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            // Restores the bars and normal inset fitting when the screen leaves composition, so
            // the next screen is not left full-screen.
            onDispose {
                insetsController.show(WindowInsetsCompat.Type.systemBars())
                WindowCompat.setDecorFitsSystemWindows(window, true)
            }
        }
    }

    // ── State ──────────────────────────────────────────────────────────────
    var scanPhase   by remember { mutableStateOf(ScanPhase.FRONT) }
    // Holds the independent copy made at the front capture. It is read again only when the side
    // capture completes.
    var frontBitmap by remember { mutableStateOf<Bitmap?>(null) }
    // Latest face landmarks posted from the analyzer. An empty list hides the overlay and disables
    // the capture button.
    var landmarks   by remember { mutableStateOf<List<NormalizedLandmark>>(emptyList()) }
    // Starts at 1×1 rather than zero, so the overlay's division by image width and height is
    // defined before the first frame arrives.
    var imageSize   by remember { mutableStateOf(Size(1f, 1f)) }
    // Keys the camera LaunchedEffect below, so assigning a different selector unbinds and rebinds
    // preview and analysis.
    var cameraSelector by remember { mutableStateOf(CameraSelector.DEFAULT_FRONT_CAMERA) }
    var showFirstTimeHint by remember { mutableStateOf(true) }
    // True while a capture is being processed. It disables the button and shows its spinner, and
    // it is reset only after the front capture.
    var capturing    by remember { mutableStateOf(false) }
    // One worker thread means frames are analysed one at a time and in order. It also means
    // lastDet and the landmarker are touched from a single thread. The DisposableEffect shuts the
    // executor down when the screen leaves composition.
    val cameraExecutor = remember { Executors.newSingleThreadExecutor() }
    DisposableEffect(cameraExecutor) { onDispose { cameraExecutor.shutdown() } }
    // Wall-clock time of the last detection run, read and written by the analyzer to throttle
    // detection.
    val lastDet = remember { AtomicLong(0L) }
    // Built once per context with 0.3 thresholds for detection, presence and tracking. The
    // analyzer calls it with a safe call, so a null service simply yields no landmarks.
    val landmarkerService = remember(context) {
        FaceLandmarkerService.createVideoModeService(
            context,
            minFaceDetectionConfidence = 0.3f,
            minFacePresenceConfidence = 0.3f,
            minTrackingConfidence = 0.3f,
        )
    }
    // Backing state for the current camera frame so buttons can capture the same frame used for UI/detection.
    val currentFrameState = remember { mutableStateOf<Bitmap?>(null) }

    // CameraX — rebuilt every time cameraSelector changes
    val previewView = remember {
        // FILL_CENTER scales the preview to cover the view and crops the overflow evenly.
        // drawLandmarkOverlay reproduces this by using the larger of the two scale factors.
        PreviewView(context).apply {
            scaleType    = PreviewView.ScaleType.FILL_CENTER
            layoutParams = android.view.ViewGroup.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.MATCH_PARENT,
            )
        }
    }

    // Re-runs whenever cameraSelector changes. Each run rebuilds both use cases and a fresh
    // analyzer that captures the new isFront value.
    LaunchedEffect(cameraSelector) {
        // Clears the overlay so landmarks from the previous camera are not drawn over the new
        // feed.
        landmarks  = emptyList()

        // Without CameraX (no camera service) the screen stays open with no preview and no frames.
        val cameraProvider = try { ProcessCameraProvider.getInstance(context).get() } catch (e: Exception) {
            // Logs and leaves the effect, so nothing is bound.
            Log.e("TheMonkey", "Camera provider unavailable: ${e.message}"); return@LaunchedEffect
        }
        // Drops any use cases from a previous run before binding the new ones. Without this,
        // binding the same kind of use case again could conflict.
        cameraProvider.unbindAll()

        // Computed once per effect run, so the analyzer lambda mirrors frames only for the front
        // camera selector.
        val isFront = cameraSelector == CameraSelector.DEFAULT_FRONT_CAMERA

        // The preview keeps the analysis frames' 16:9, so the overlay's frame crop matches it.
        val preview = Preview.Builder().setTargetAspectRatio(AspectRatio.RATIO_16_9).build().also { p ->
            p.setSurfaceProvider(previewView.surfaceProvider)
        }

        // KEEP_ONLY_LATEST drops frames that arrive while the analyzer is still busy. Slow
        // conversion or detection therefore skips frames instead of queueing them.
        val analysis = ImageAnalysis.Builder()
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            .setTargetAspectRatio(AspectRatio.RATIO_16_9)
            .build()

        // For each frame: convert to a bitmap, rotate upright, mirror if front-facing, maybe run
        // detection, publish the bitmap, and finally close the proxy. Any exception is logged and
        // the frame is dropped.
        analysis.setAnalyzer(cameraExecutor) { proxy ->
            try {
                // Uses the NV21-to-JPEG conversion defined at the end of this file.
                var bitmap = proxy.toBitmap()
                val rotation = proxy.imageInfo.rotationDegrees
                // Apply device rotation so bitmap upright and landmark coords align 1:1
                if (rotation != 0) {
                    // Example: a 640×480 sensor frame with rotationDegrees 90 becomes a 480×640
                    // portrait bitmap. That rotated bitmap is what gets sent to detection and used
                    // as imageSize.
                    val matrix = Matrix().apply { postRotate(rotation.toFloat()) }
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
                }
                // Front camera: mirror frame so user sees mirror-selfie view.
                if (isFront) {
                    // A scale of −1 around the horizontal centre flips left and right without
                    // moving the image. Landmarks detected on this flipped frame therefore line up
                    // with the mirrored preview.
                    val matrix = Matrix().apply { postScale(-1f, 1f, bitmap.width / 2f, bitmap.height / 2f) }
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
                }
                Log.d("TheMonkey", "LiveScan frame ${bitmap.width}x${bitmap.height} rot=$rotation front=$isFront")
                // The same millisecond value gates the throttle and is passed to detectForVideo as
                // the frame timestamp.
                val now = System.currentTimeMillis()
                // Runs detection at most once per 33 ms, roughly 30 times a second. Frames in
                // between still refresh currentFrameState but leave the overlay unchanged.
                if (now - lastDet.get() >= 33) {
                    lastDet.set(now)
                    try {
                        // A detection exception only skips the landmark update. The frame is still
                        // published below.
                        val result = landmarkerService?.detectForVideo(bitmap, now)
                        // Keeps only the first detected face. With no face, or a null result, it
                        // posts an empty list, which clears the overlay.
                        val faceLm = result?.faceLandmarkerResult?.faceLandmarks()?.firstOrNull() ?: emptyList()
                        // Taken from the final rotated bitmap, so it matches the coordinate space
                        // the normalized landmarks refer to.
                        val size = Size(bitmap.width.toFloat(), bitmap.height.toFloat())
                        // Compose state is written on the main thread. Landmarks and size are set
                        // in the same task, so the overlay never pairs new points with an old
                        // size.
                        ContextCompat.getMainExecutor(context).execute {
                            landmarks = faceLm
                            imageSize = size
                        }
                    } catch (e: Exception) {
                        Log.e("TheMonkey", "Detection error: ${e.message}")
                    }
                }
                // Written for every analysed frame, including those skipped by the 33 ms gate. A
                // capture may therefore take a newer frame than the one the overlay was last drawn
                // from.
                currentFrameState.value = bitmap
            } catch (e: Exception) {
                Log.e("TheMonkey", "LiveScan frame error: ${e.message}")
            } finally {
                // The proxy must be closed in every case, because CameraX delivers the next frame
                // to the analyzer only after the current one is released.
                proxy.close()
            }
        }

        // Preview and analysis are tied to the screen's lifecycle owner, so CameraX starts and
        // stops them with it.
        try {
            // A bind failure leaves the screen with no preview and no frames, so the user is told.
            cameraProvider.bindToLifecycle(
                lifecycleOwner,
                cameraSelector,
                preview,
                analysis,
            )
        } catch (e: Exception) {
            Log.e("TheMonkey", "Camera bind failed: ${e.message}")
            // The toast is the only user-visible sign of a bind failure; the screen stays open on
            // a black background.
            Toast.makeText(context, "Camera unavailable", Toast.LENGTH_LONG).show()
        }
    }

    // ── UI ─────────────────────────────────────────────────────────────────
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black),
    ) {
        // 1. Camera preview
        AndroidView(
            factory = { previewView },
            modifier = Modifier.fillMaxSize(),
        )

        // 2. Real-time landmark mesh overlay
        if (landmarks.isNotEmpty()) {
            // Drawn above the preview and below the controls, because Box children paint in
            // declaration order. It is composed only while landmarks exist.
            Canvas(modifier = Modifier.fillMaxSize()) {
                drawLandmarkOverlay(
                    drawScope = this,
                    landmarks = landmarks,
                    imageSize = imageSize,
                    canvasSize = size,
                    profileType = if (scanPhase == ScanPhase.FRONT) ProfileType.FRONT else ProfileType.SIDE,
                )
            }
        }

        // 3. Top bar
        Column(
            modifier = Modifier.fillMaxSize(),
        ) {
            // Status bar spacer
            Spacer(
                modifier = Modifier.windowInsetsTopHeight(WindowInsets.statusBars)
            )

            // Header row
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The back button calls onBack directly with no confirmation, discarding any front
                // capture held in state.
                IconButton(
                    onClick = onBack,
                    modifier = Modifier
                        .clip(CircleShape)
                        .background(Color.Black.copy(alpha = 0.5f)),
                ) {
                    Text("←", color = Color.White, fontSize = 18.sp)
                }

                // Phase progress dots
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // FRONT is always shown active: it is either the current step or already done.
                    StepDot(active = true,                                label = "FRONT")
                    Box(
                        modifier = Modifier
                            .width(20.dp)
                            .height(1.dp)
                            .background(if (scanPhase == ScanPhase.SIDE) goldMid else ascensionTextMuted),
                    )
                    // SIDE lights up, together with the connector line, once the front frame has
                    // been captured.
                    StepDot(active = scanPhase == ScanPhase.SIDE,         label = "SIDE")
                }

                // Keeps the progress dots centred opposite the back button
                Spacer(Modifier.size(48.dp))
            }

            Spacer(Modifier.height(8.dp))

            // ── Instruction banner ──────────────────────────────────────
            Text(
                text  = if (scanPhase == ScanPhase.FRONT)
                    "Face forward, look straight ahead"
                else
                    "Turn to your left side",
                style = MaterialTheme.typography.bodyMedium,
                color = Color.White.copy(alpha = 0.85f),
                textAlign = TextAlign.Center,
                modifier  = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 40.dp),
            )

            // Takes all remaining height, pushing the bottom controls to the bottom edge.
            Spacer(modifier = Modifier.weight(1f))

            // ── Bottom controls ─────────────────────────────────────────
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(
                        Brush.verticalGradient(
                            listOf(Color.Transparent, Color.Black.copy(alpha = 0.8f)),
                        ),
                    )
                    .navigationBarsPadding()
                    .padding(top = 24.dp, bottom = 40.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Phase label
                Text(
                    text      = if (scanPhase == ScanPhase.FRONT) "FRONT PROFILE" else "SIDE PROFILE",
                    style     = MaterialTheme.typography.labelLarge,
                    color     = goldMid,
                    letterSpacing = 3.sp,
                )
                Spacer(Modifier.height(4.dp))
                Text(
                    text      = if (scanPhase == ScanPhase.FRONT)
                        "Look directly at the camera"
                    else
                        "Turn 90° — chin up, look ahead",
                    style     = MaterialTheme.typography.bodySmall,
                    color     = ascensionTextTertiary,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(20.dp))

                // ── Capture button ──────────────────────────────────────
                CaptureButton(
                    faceDetected = landmarks.isNotEmpty(),
                    busy         = capturing,
                    onClick      = {
                        // Use the exact backing frame captured by the analyzer so detection/overlay align with saved image.
                        val captured = currentFrameState.value
                        if (captured == null) return@CaptureButton
                        capturing = true

                        val bmp = Bitmap.createBitmap(captured.width, captured.height, Bitmap.Config.ARGB_8888)
                        android.graphics.Canvas(bmp).drawBitmap(captured, 0f, 0f, null)
                        if (scanPhase == ScanPhase.FRONT) {
                            // Stores the copy and moves to the side phase. capturing is cleared so
                            // the button works again for the second shot.
                            frontBitmap = bmp
                            scanPhase   = ScanPhase.SIDE
                            capturing   = false
                        } else {
                            // frontBitmap is assigned in the same click that switches to SIDE, so
                            // in the flow shown it is non-null here.
                            val fBmp = frontBitmap!!
                            // A scan is recorded only when the full front-and-side pair is
                            // delivered; a front-only capture does not count.
                            ScanRateLimit.recordScan(context)
                            onScanComplete(fBmp, bmp)
                        }
                    },
                )

                // ── Retake hint (after front captured) ──────────────────
                AnimatedVisibility(
                    visible = scanPhase == ScanPhase.SIDE && frontBitmap != null,
                    enter   = fadeIn() + slideInVertically(),
                ) {
                    Text(
                        text  = "Don't like the front shot?  Tap ↩ to retake",
                        style = MaterialTheme.typography.labelSmall,
                        color = ascensionTextMuted,
                        modifier = Modifier.padding(top = 12.dp),
                    )
                }
            }
        }
    }

}

// ── Rate limit blocked screen ──────────────────────────────────────────────

@Composable
private fun RateLimitScreen(onBack: () -> Unit) {
    // Stands in for the whole camera UI when the daily limit blocks scanning. GO BACK calls the
    // same onBack as the camera screen.
    Box(
        modifier         = Modifier
            .fillMaxSize()
            .background(ascensionBackground),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier            = Modifier.padding(40.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("⏳", fontSize = 48.sp)
            Text(
                text      = "DAILY LIMIT REACHED",
                style     = MaterialTheme.typography.headlineMedium.copy(fontFamily = instrumentSerif),
                color     = ascensionTextPrimary,
                textAlign = TextAlign.Center,
            )
            // ScanRateLimit.nextScanTime() is inserted into the sentence exactly as returned.
            Text(
                text      = "You've used both scans for today. Come back ${ScanRateLimit.nextScanTime()} for your next analysis.",
                style     = MaterialTheme.typography.bodyMedium,
                color     = ascensionTextSecondary,
                textAlign = TextAlign.Center,
                lineHeight = 22.sp,
            )
            Spacer(Modifier.height(8.dp))
            TextButton(onClick = onBack) {
                Text("GO BACK", style = MaterialTheme.typography.labelLarge, color = goldMid)
            }
        }
    }
}

// ── Step progress dot ──────────────────────────────────────────────────────

@Composable
private fun StepDot(active: Boolean, label: String) {
    // An active dot is drawn 10 dp and in gold; an inactive one is 8 dp and muted. The label below
    // follows the same colour.
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Box(
            modifier = Modifier
                .size(if (active) 10.dp else 8.dp)
                .clip(CircleShape)
                .background(if (active) goldMid else ascensionTextMuted),
        )
        Text(
            text     = label,
            style    = MaterialTheme.typography.labelSmall,
            color    = if (active) goldMid else ascensionTextMuted,
            fontSize = 9.sp,
        )
    }
}

// ── Capture button with pulsing ring ──────────────────────────────────────

@Composable
private fun CaptureButton(
    faceDetected: Boolean,
    busy:         Boolean,
    onClick:      () -> Unit,
) {
    // Gold when a face is detected, muted otherwise. The inner circle below also switches to gold.
    val ringColor = if (faceDetected) goldMid else ascensionTextMuted
    val infinite = rememberInfiniteTransition(label = "pulse")
    // When a face is present, the scale swings between 1.0 and 1.08 every 800 ms, so the 80 dp
    // ring pulses up to 86.4 dp. With no face, start and target are both 1, so the ring holds
    // still.
    val scale by infinite.animateFloat(
        initialValue  = 1f,
        targetValue   = if (faceDetected) 1.08f else 1f,
        animationSpec = infiniteRepeatable(tween(800), RepeatMode.Reverse),
        label         = "captureScale",
    )

    // The outer ring is only decoration. The click target is the 64 dp inner circle, which is
    // enabled only when not busy and a face is detected.
    Box(contentAlignment = Alignment.Center) {
        // Outer pulsing ring
        Box(
            modifier = Modifier
                .size((80 * scale).dp)
                .clip(CircleShape)
                .border(3.dp, ringColor, CircleShape),
        )

        // Inner filled circle
        Box(
            modifier         = Modifier
                .size(64.dp)
                .clip(CircleShape)
                .background(if (faceDetected) goldMid else ascensionSurfaceElevated)
                .clickable(enabled = !busy && faceDetected, onClick = onClick),
            contentAlignment = Alignment.Center,
        ) {
            // The spinner replaces the empty centre while busy, and the click is disabled at the
            // same time.
            if (busy) {
                androidx.compose.material3.CircularProgressIndicator(
                    modifier    = Modifier.size(24.dp),
                    color       = Color.Black,
                    strokeWidth = 2.dp,
                )
            }
        }
    }
}

// ── Face guide oval overlay ────────────────────────────────────────────────

@Composable
private fun FaceGuideOverlay(faceDetected: Boolean, phase: ScanPhase) {
    // Cross-fades the oval between gold and muted over 300 ms whenever faceDetected flips.
    val ovalColor by animateColorAsState(
        targetValue   = if (faceDetected) goldMid else ascensionTextMuted,
        animationSpec = tween(300),
        label         = "ovalColor",
    )

    Canvas(modifier = Modifier.fillMaxSize()) {
        // The oval is centred horizontally and placed at 42% of the height. It is 70% of the width
        // wide and 56% of the height tall. The dash pattern is 12 px on, 6 px off.
        val cx   = size.width / 2f
        val cy   = size.height * 0.42f
        val rx   = size.width * 0.35f
        val ry   = size.height * 0.28f

        // Dashed elliptical guide
        drawOval(
            color   = ovalColor.copy(alpha = 0.6f),
            topLeft = Offset(cx - rx, cy - ry),
            size    = Size(rx * 2, ry * 2),
            style   = Stroke(
                width       = 2.dp.toPx(),
                pathEffect  = PathEffect.dashPathEffect(floatArrayOf(12f, 6f), 0f),
            ),
        )
    }
}

// ── Landmark mesh overlay ──────────────────────────────────────────────────

private fun drawLandmarkOverlay(
    drawScope: DrawScope,
    landmarks: List<NormalizedLandmark>,
    imageSize: Size,
    canvasSize: Size,
    profileType: ProfileType,
) {
    // Returns without drawing when there are no landmarks or the image size is not positive. This
    // keeps the scale divisions below finite.
    if (landmarks.isEmpty() || imageSize.width <= 0f || imageSize.height <= 0f) return

    // Reproduces FILL_CENTER: the larger factor covers the canvas and the overflow is split
    // evenly. Example: a 720×1280 image on a 1080×2400 canvas gives sx 1.5 and sy 1.875, so scale
    // is 1.875. The scaled width is 1350, so offsetX is −135, and a landmark at x 0.5 lands at
    // 0.5·720·1.875 − 135 = 540, the canvas centre.
    val sx = canvasSize.width  / imageSize.width
    val sy = canvasSize.height / imageSize.height
    val scale = maxOf(sx, sy)
    val offsetX = (canvasSize.width  - imageSize.width  * scale) / 2f
    val offsetY = (canvasSize.height - imageSize.height * scale) / 2f
    // Text is drawn through the platform canvas with a Paint, because DrawScope here only supplies
    // lines, paths and circles.
    val canvas = drawScope.drawContext.canvas.nativeCanvas

    // Maps a landmark index to canvas pixels. An index beyond the list returns null, so every
    // measurement that needs it is skipped rather than crashing.
    fun pt(idx: Int): Offset? {
        if (idx !in landmarks.indices) return null
        val lm = landmarks[idx]
        return Offset(
            lm.x() * imageSize.width * scale + offsetX,
            lm.y() * imageSize.height * scale + offsetY,
        )
    }

    // Averages whichever of the given points exist. It returns null only if none do, so a partly
    // missing eye cluster still yields a centre.
    fun meanPt(indices: List<Int>): Offset? {
        var sx = 0f
        var sy = 0f
        var n = 0
        for (idx in indices) {
            val p = pt(idx) ?: continue
            sx += p.x
            sy += p.y
            n++
        }
        return if (n > 0) Offset(sx / n, sy / n) else null
    }

    fun dist(a: Offset, b: Offset): Float {
        val dx = a.x - b.x
        val dy = a.y - b.y
        return hypot(dx, dy)
    }

    // Angle at vertex a between the rays to b and c, in degrees from 0 to 180. Example: a (0,0), b
    // (1,0), c (0,1) gives a dot product of 0 and 90°. The cosine is clamped so float rounding
    // cannot push acos outside its domain, and a zero-length ray returns 0.
    fun angleDeg(a: Offset, b: Offset, c: Offset): Float {
        val vx1 = b.x - a.x
        val vy1 = b.y - a.y
        val vx2 = c.x - a.x
        val vy2 = c.y - a.y
        val dot = vx1 * vx2 + vy1 * vy2
        val m1 = hypot(vx1, vy1)
        val m2 = hypot(vx2, vy2)
        if (m1 == 0f || m2 == 0f) return 0f
        val cos = (dot / (m1 * m2)).coerceIn(-1f, 1f)
        return Math.toDegrees(acos(cos).toDouble()).toFloat()
    }

    // Foot of the perpendicular from p onto the infinite line through a and b. Example: p (2,3), a
    // (0,0), b (4,0) gives t = 8/16 = 0.5, so the result is (2,0). t divides by the squared length
    // of ab, so a and b must differ.
    fun perpProj(p: Offset, a: Offset, b: Offset): Offset {
        val dx = b.x - a.x
        val dy = b.y - a.y
        val t = ((p.x - a.x) * dx + (p.y - a.y) * dy) / (dx * dx + dy * dy)
        return Offset(a.x + t * dx, a.y + t * dy)
    }

    // Perpendicular distance from p to the line a→b, signed by side. Example: a (0,0), b (1,0), p
    // (0,−2) gives a cross of 2 and a result of +2. A point above a left-to-right line is
    // positive. A zero-length line returns 0.
    fun signedDist(p: Offset, a: Offset, b: Offset): Float {
        val cross = (b.x - a.x) * (a.y - p.y) - (a.x - p.x) * (b.y - a.y)
        val len = hypot(b.x - a.x, b.y - a.y)
        return if (len > 0f) cross / len else 0f
    }

    fun strokeLine(a: Offset, b: Offset, c: Color = Color.Yellow, w: Float = 2f) {
        drawScope.drawLine(c, a, b, strokeWidth = w)
    }

    // Null points are dropped first, so a missing landmark is bridged by joining its neighbours.
    // Fewer than two remaining points draws nothing.
    fun strokePolyline(points: List<Offset?>, c: Color = Color.Yellow, w: Float = 2f) {
        val pts = points.filterNotNull()
        if (pts.size < 2) return
        val path = Path().apply {
            moveTo(pts[0].x, pts[0].y)
            pts.drop(1).forEach { lineTo(it.x, it.y) }
        }
        drawScope.drawPath(path, c, style = Stroke(width = w))
    }

    fun drawDot(p: Offset, r: Float = 5f, c: Color = Color.Black) {
        drawScope.drawCircle(c, radius = r, center = p)
    }

    // Text is centred horizontally on p, with p as the baseline, and given a black shadow so white
    // text stays readable on the camera image. A new Paint is built on every call.
    fun drawLabel(text: String, p: Offset, c: Int = android.graphics.Color.WHITE, sizePx: Float = 26f) {
        val paint = Paint().apply {
            color = c
            textSize = sizePx
            isFakeBoldText = true
            textAlign = Paint.Align.CENTER
            setShadowLayer(4f, 0f, 0f, android.graphics.Color.BLACK)
        }
        canvas.drawText(text, p.x, p.y, paint)
    }

    // For each profile, render ALL overlays; lines yellow, labels white.
    when (profileType) {
        // Every length in these labels is in canvas pixels after scaling, so the numbers change
        // with screen size and face distance.
        ProfileType.FRONT -> {
            // Front: Bizy (bizygonial), MP (midpupil), GA (gonial angle), Div (diverging), Conv (converging), fWHR, plus extras.
            val accentYellow = Color.Yellow
            val d = accentYellow.copy(alpha = 0.7f)

            // Each line, label and dot below is drawn only if all the points it needs exist.
            val bizL = pt(LandmarkIndices.LEFT_CHEEKBONE); val bizR = pt(LandmarkIndices.RIGHT_CHEEKBONE)
            if (bizL != null && bizR != null) {
                // The width label sits 14 px above the midpoint of the two cheekbone points and is
                // rounded to whole pixels.
                strokeLine(bizL, bizR, accentYellow, w = 2f); drawLabel("Bizy: ${"%.0f".format(dist(bizL, bizR))}", p = Offset(
                    (bizL.x + bizR.x) / 2f,
                    (bizL.y + bizR.y) / 2f - 14f))
                drawDot(bizL); drawDot(bizR)
            }

            // Divergent/convergent
            strokePolyline(listOf(pt(93), pt(LandmarkIndices.LEFT_CHEEKBONE), pt(127)), accentYellow, w = 2f)
            // The two polylines each bend at a cheekbone point. strokePolyline drops any missing
            // point and joins whichever remain.
            strokePolyline(listOf(pt(323), pt(LandmarkIndices.RIGHT_CHEEKBONE), pt(356)), accentYellow, w = 2f)

            // The faint line through the two outer eye corners is the reference for the MP
            // measurements.
            val eyeL = pt(LandmarkIndices.LEFT_EYE_OUTER_CORNER); val eyeR = pt(LandmarkIndices.RIGHT_EYE_OUTER_CORNER)
            // MP lines + labels
            if (eyeL != null && eyeR != null) {
                strokeLine(eyeL, eyeR, d, w = 1f)
                // Drops a perpendicular from each cheekbone point onto the eye-corner line and
                // labels its length just above the foot.
                bizL?.let { p -> val proj = perpProj(p, eyeL, eyeR); strokeLine(p, proj, accentYellow, 1.5f); drawLabel("MP-L: ${"%.1f".format(dist(p, proj))}", p = Offset(proj.x, proj.y - 12f)); drawDot(p, r = 4f) }
                bizR?.let { p -> val proj = perpProj(p, eyeL, eyeR); strokeLine(p, proj, accentYellow, 1.5f); drawLabel("MP-R: ${"%.1f".format(dist(p, proj))}", p = Offset(proj.x, proj.y - 12f)); drawDot(p, r = 4f) }
            }

            // Gonial angle with angle sides (dim) + label
            val gonL = pt(LandmarkIndices.LEFT_JAW); val gonR = pt(LandmarkIndices.RIGHT_JAW)
            // The jaw-to-jaw line is labelled 16 px below its midpoint, so the label stays clear
            // of the bizygomatic label above.
            if (gonL != null && gonR != null) {
                strokeLine(gonL, gonR, accentYellow, w = 2f); drawLabel("Bigonial: ${"%.0f".format(dist(gonL, gonR))}", p = Offset(
                    (gonL.x + gonR.x) / 2f,
                    (gonL.y + gonR.y) / 2f + 16f))
                drawDot(gonL); drawDot(gonR)
            }

            val chinF = pt(LandmarkIndices.CHIN)
            if (gonL != null && chinF != null && bizL != null) {
                // Angle at the jaw point between the directions to the chin and to the same-side
                // cheekbone point.
                val angL = angleDeg(gonL, chinF, bizL)
                drawLabel("GA-L: ${"%.1f".format(angL)}°", p = Offset(gonL.x - 22f, gonL.y - 14f))
                // The two dim stubs run a quarter of the way towards the chin and towards the
                // cheekbone, marking the sides of the labelled angle.
                strokeLine(gonL, Offset(gonL.x + (chinF.x - gonL.x) * 0.25f, gonL.y + (chinF.y - gonL.y) * 0.25f), d, w = 1f)
                strokeLine(gonL, Offset(gonL.x + (bizL.x - gonL.x) * 0.25f, gonL.y + (bizL.y - gonL.y) * 0.25f), d, w = 1f)
            }
            if (gonR != null && chinF != null && bizR != null) {
                val angR = angleDeg(gonR, chinF, bizR)
                drawLabel("GA-R: ${"%.1f".format(angR)}°", p = Offset(gonR.x + 22f, gonR.y - 14f))
                strokeLine(gonR, Offset(gonR.x + (chinF.x - gonR.x) * 0.25f, gonR.y + (chinF.y - gonR.y) * 0.25f), d, w = 1f)
                strokeLine(gonR, Offset(gonR.x + (bizR.x - gonR.x) * 0.25f, gonR.y + (bizR.y - gonR.y) * 0.25f), d, w = 1f)
            }

            // tilt (canthal tilt left/right)
            val lOut = pt(LandmarkIndices.LEFT_EYE_OUTER_CORNER); val lIn = pt(LandmarkIndices.LEFT_EYE_INNER_CORNER)
            if (lOut != null && lIn != null) {
                // The angle is negated because screen y points down, so the value is positive when
                // the second point (lIn) is higher than the first. The horizontal delta is taken as
                // its size, since either eye's outer corner may lie right of its inner corner.
                strokeLine(lOut, lIn, accentYellow, w = 1.5f); val deg = -atan2((lIn.y - lOut.y), abs(lIn.x - lOut.x)) * 180f / PI.toFloat(); val tm = Offset((lOut.x + lIn.x) / 2f, (lOut.y + lIn.y) / 2f - 12f)
                // Example: lOut (100,200) and lIn (140,190) give atan2(−10, 40) = −14.04°.
                // Negated, that displays as 14.0°.
                drawLabel("CT-L: ${"%.1f".format(deg)}°", p = tm)
            }
            val rOut = pt(LandmarkIndices.RIGHT_EYE_OUTER_CORNER); val rIn = pt(LandmarkIndices.RIGHT_EYE_INNER_CORNER)
            if (rOut != null && rIn != null) {
                strokeLine(rOut, rIn, accentYellow, w = 1.5f); val deg = -atan2((rIn.y - rOut.y), abs(rIn.x - rOut.x)) * 180f / PI.toFloat(); val tm = Offset((rOut.x + rIn.x) / 2f, (rOut.y + rIn.y) / 2f - 12f)
                drawLabel("CT-R: ${"%.1f".format(deg)}°", p = tm)
            }

            // Extras: nasal axis, mouth width
            val noseTop = pt(LandmarkIndices.SIDE_NASION); val tip = pt(LandmarkIndices.NOSE_TIP)
            // A nasal-axis line from the nasion point to the nose tip, with no label.
            if (noseTop != null && tip != null) strokeLine(noseTop, tip, accentYellow, w = 1.5f)
            val mouthL = pt(61); val mouthR = pt(291)
            // Mouth width is the distance between the two points the code reads as mouth corners.
            // It is labelled 16 px below their midpoint.
            if (mouthL != null && mouthR != null) { strokeLine(mouthL, mouthR, accentYellow, w = 1.5f); drawLabel("Mouth: ${"%.0f".format(dist(mouthL, mouthR))}", p = Offset((mouthL.x + mouthR.x) / 2f, (mouthL.y + mouthR.y) / 2f + 16f)) }

            val foreh = pt(LandmarkIndices.FOREHEAD_TOP)
            if (bizL != null && bizR != null && foreh != null && chinF != null) {
                // fWHR is the cheekbone span divided by the forehead-to-chin length. Example: 300
                // px over 400 px shows 0.75. The label sits 18 px above whichever of forehead and
                // left cheekbone is higher on screen. A zero height skips it.
                val width = dist(bizL, bizR); val height = dist(foreh, chinF); if (height > 0f) drawLabel("fWHR: ${"%.2f".format(width / height)}", p = Offset((bizL.x + bizR.x) / 2f, minOf(foreh.y, bizL.y) - 18f))
            }
        }
        // A LOOK RIGHT prompt in either check below ends the whole function, so no side
        // measurement is drawn for that frame.
        ProfileType.SIDE -> {
            // Side-view checks: reference lines, projections and white labels.
            val leftEyeIdx = listOf(LandmarkIndices.LEFT_EYE_OUTER_CORNER, LandmarkIndices.LEFT_EYE_INNER_CORNER, LandmarkIndices.LEFT_EYE_TOP, LandmarkIndices.LEFT_EYE_BOTTOM)
            val rightEyeIdx = listOf(LandmarkIndices.RIGHT_EYE_OUTER_CORNER, LandmarkIndices.RIGHT_EYE_INNER_CORNER, LandmarkIndices.RIGHT_EYE_TOP, LandmarkIndices.RIGHT_EYE_BOTTOM)

            // Each cluster centre averages the outer corner, inner corner, top and bottom points
            // of that eye.
            val eyesL = meanPt(leftEyeIdx); val eyesR = meanPt(rightEyeIdx)
            // Index 1 is used as the nose point. It anchors the turn check, the E line and the
            // nasal measurements.
            val nose = pt(1)
            // Without both eye clusters and the nose, or with the nose nearer the left cluster, ask the user to turn
            if (nose == null || eyesL == null || eyesR == null) {
                // This return leaves drawLandmarkOverlay itself, not only this branch.
                drawLabel("LOOK RIGHT", p = Offset(canvasSize.width / 2f, canvasSize.height / 2f), c = android.graphics.Color.RED, sizePx = 56f)
                return
            }
            // The margin is at least 4 px, or 7% of the distance between the clusters if that is
            // larger. Example: clusters 200 px apart give a margin of 14. noseToL 60 and noseToR
            // 80 give a diff of 20, which exceeds 14, so the prompt shows.
            val noseToL = dist(nose, eyesL); val noseToR = dist(nose, eyesR); val margin = kotlin.math.max(4f, dist(eyesL, eyesR) * 0.07f); val diff = noseToR - noseToL
            if (diff > margin) {
                drawLabel("LOOK RIGHT", p = Offset(canvasSize.width / 2f, canvasSize.height / 2f), c = android.graphics.Color.RED, sizePx = 56f)
                return
            }

            // mouth is the midpoint of the two corner points and is null unless both exist.
            val chin = pt(LandmarkIndices.SIDE_MENTON); val noseTop = pt(LandmarkIndices.SIDE_NASION); val upForehead = pt(LandmarkIndices.FOREHEAD_TOP); val gonion = pt(LandmarkIndices.SIDE_GONION); val cheek = pt(LandmarkIndices.LEFT_CHEEKBONE); val lipTop = pt(LandmarkIndices.UPPER_LIP_TOP); val lipBot = pt(14); val ml = pt(61); val mr = pt(291); val mouth = if (ml != null && mr != null) Offset((ml.x + mr.x) / 2f, (ml.y + mr.y) / 2f) else null
            // e is the left eye cluster centre again; it feeds the Orbit measurement.
            val e = meanPt(leftEyeIdx); val tip = pt(LandmarkIndices.NOSE_TIP)
            val accentYellow = Color.Yellow
            val d = accentYellow.copy(alpha = 0.6f)

            // Projections - nose to chin and connecting verticals
            if (chin != null) {
                // Main E→Chin
                strokeLine(nose, chin, accentYellow, w = 2f)
                // Upper lip → E
                if (lipTop != null) { val proj = perpProj(lipTop, nose, chin); strokeLine(lipTop, proj, accentYellow, w = 1.5f); drawLabel("UL→E: ${"%.1f".format(dist(lipTop, proj))}", p = Offset(proj.x + 36f, proj.y)) }
                // Lower lip → E
                if (lipBot != null) { val proj = perpProj(lipBot, nose, chin); strokeLine(lipBot, proj, accentYellow, w = 1.5f); drawLabel("LL→E: ${"%.1f".format(dist(lipBot, proj))}", p = Offset(proj.x + 36f, proj.y + 14f)) }
                // Lip→E using mouth center
                if (mouth != null) { val proj = perpProj(mouth, nose, chin); strokeLine(mouth, proj, accentYellow, w = 1.5f); drawLabel("Lip→E: ${"%.1f".format(dist(mouth, proj))}", p = Offset(proj.x + 36f, proj.y - 14f)) }
            }

            // Nose bridge → chin reference line
            if (noseTop != null && chin != null) {
                // The dim nasion-to-chin line is the reference for the Orbit, Malar, Chin X and
                // Maxilla values.
                strokeLine(noseTop, chin, d, w = 1.5f)
                // Orbit → reference line
                if (e != null) { val proj = perpProj(e, noseTop, chin); strokeLine(e, proj, accentYellow, w = 1.5f); drawLabel("Orbit: ${"%.1f".format(dist(e, proj))}", p = Offset(proj.x + 30f, proj.y)) }
                // Cheekbone distance from the reference line, labelled 14 px above and 30 px right
                // of the foot.
                if (cheek != null) { val proj = perpProj(cheek, noseTop, chin); strokeLine(cheek, proj, accentYellow, w = 1.5f); drawLabel("Malar: ${"%.1f".format(dist(cheek, proj))}", p = Offset(proj.x + 30f, proj.y - 14f)) }
            }

            // Mandibular angle + value
            if (gonion != null && chin != null) { strokeLine(gonion, chin, accentYellow, w = 1.5f); val dir = chin - gonion; val deg = atan2(dir.y, dir.x) * 180f / PI.toFloat(); drawLabel("Mand: ${"%.1f".format(abs(deg))}°", p = Offset((gonion.x + chin.x) / 2f, (gonion.y + chin.y) / 2f - 14f)) }

            // Chin X + label
            if (noseTop != null && chin != null) {
                // chin x line
                val topY = maxOf(0f, noseTop.y - 140f)
                // The vertical line runs from 140 px above the nasion point to 40 px below the
                // chin. Both ends are clamped to the canvas.
                val botY = minOf(canvasSize.height, chin.y + 40f)
                val dash = Path().apply { moveTo(noseTop.x, topY); lineTo(noseTop.x, botY) }
                // The line drawn here is solid: a plain Stroke with no path effect.
                drawScope.drawPath(dash, d, style = Stroke(width = 1f))
                strokeLine(Offset(noseTop.x, chin.y), chin, accentYellow, w = 1.5f)
                // Chin X is the horizontal pixel gap between the chin and the nasion vertical,
                // drawn as a horizontal segment at chin height.
                drawLabel("Chin X: ${"%.1f".format(abs(chin.x - noseTop.x))}", p = Offset((noseTop.x + chin.x) / 2f, chin.y - 14f))
            }

            // Forehead angle (upper forehead to nose bridge) + label
            if (upForehead != null && noseTop != null) { strokeLine(upForehead, noseTop, accentYellow, w = 1.5f); val dir = noseTop - upForehead; val deg = 90f - abs(atan2(dir.y, dir.x) * 180f / PI.toFloat()); drawLabel("Forehead: ${"%.1f".format(abs(deg))}°", p = Offset((upForehead.x + noseTop.x) / 2f, (upForehead.y + noseTop.y) / 2f - 14f)) }

            // Nasal contour and tip rotation
            if (noseTop != null) {
                // The Nasal value is the straight distance from the nasion point to the index-1
                // nose point.
                strokeLine(noseTop, nose, accentYellow, w = 1.5f)
                drawLabel("Nasal: ${"%.1f".format(dist(noseTop, nose))}", p = Offset((noseTop.x + nose.x) / 2f, (noseTop.y + nose.y) / 2f - 12f))
                tip?.let { tpt ->
                    // direction from nose point to tip
                    val dir = tpt - nose
                    // The direction from the nose point to the tip, in screen degrees from −180 to
                    // 180. Example: a tip straight right gives 0°, and straight down gives 90°,
                    // because y grows downward.
                    val ang = atan2(dir.y, dir.x) * 180f / PI.toFloat()
                    drawLabel("TipRot: ${"%.1f".format(ang)}°", p = Offset(nose.x + 36f, nose.y - 20f))
                }
                // Dorsum delta
                val onbridge = pt(LandmarkIndices.SIDE_NASION); val dors = pt(6); val bottom = pt(197); val bottom2 = pt(195); val bottom3 = pt(5); val apex = pt(LandmarkIndices.NOSE_TIP); val nsm = pt(1)
                // Dorsum polyline (faded yellow)
                val pts = listOf(onbridge, dors, bottom, bottom2, bottom3, apex, nsm).filterNotNull()
                // The faded polyline follows the listed points in order, skipping missing ones,
                // and is drawn only with at least two.
                if (pts.size >= 2) { val path = Path().apply { moveTo(pts[0].x, pts[0].y); pts.drop(1).forEach { lineTo(it.x, it.y) } }; drawScope.drawPath(path, accentYellow.copy(alpha = 0.8f), style = Stroke(width = 1f)) }
                // Each listed point's unsigned distance from the nasion-to-nose line. This
                // includes the two endpoints, which measure near 0.
                val deltas = pts.map { p -> abs(signedDist(p, noseTop, nose)) }
                // The largest deviation becomes Dorsal Δ. With no points it reads 0.0.
                val maxDelta = deltas.maxOrNull() ?: 0f
                drawLabel(text = "Dorsal Δ: ${"%.1f".format(maxDelta)}", p = Offset((noseTop.x + nose.x)/2f, (noseTop.y + nose.y)/2f + 16f))
            }

            // Lower-third ratio and maxillary projection
            if (mouth != null && chin != null && upForehead != null) {
                // L3 is the mouth-to-chin length divided by the forehead-to-chin length. Example:
                // 150 over 500 reads 0.30. A zero full length skips the label.
                val lower = dist(mouth, chin)
                val full = dist(upForehead, chin)
                if (full > 0f) drawLabel("L3: ${"%.2f".format(lower / full)}", p = Offset((mouth.x + chin.x)/2f, maxOf(mouth.y, chin.y) + 16f))
            }
            if (mouth != null && noseTop != null && chin != null) {
                // The line runs from nasion down to chin. Example: nasion (500,300), chin
                // (500,700) and mouth (520,500) give a cross of 8000 over a length of 400, which
                // is +20. A mouth right of that line reads positive.
                val lin = signedDist(mouth, noseTop, chin)
                // A zero distance is shown with "+"; the minus case uses the typographic minus
                // sign.
                val sign = if (lin >= 0) "+" else "−"
                val dst = abs(lin)
                drawLabel(text = "Maxilla $sign${"%.1f".format(dst)}", p = Offset((noseTop.x + chin.x)/2f + 20f, (noseTop.y + chin.y)/2f - 18f))
            }

            // Canthal tilt (L), palpebral height (L)
            val out = pt(LandmarkIndices.LEFT_EYE_OUTER_CORNER); val inn = pt(LandmarkIndices.LEFT_EYE_INNER_CORNER)
            // Unlike the front view, the horizontal delta keeps its sign. An inner corner directly
            // right of the outer reads 0°, and one directly left reads near ±180°.
            if (out != null && inn != null) { strokeLine(out, inn, accentYellow, w = 1.5f); drawLabel("CT-L: ${"%.1f".format(-atan2((inn.y - out.y), (inn.x - out.x)) * 180f / PI.toFloat())}°", p = Offset((out.x + inn.x)/2f, (out.y + inn.y)/2f - 14f)) }
            val lidTop = pt(LandmarkIndices.LEFT_EYE_TOP); val lidBot = pt(LandmarkIndices.LEFT_EYE_BOTTOM)
            // PF-L is the straight distance between the upper and lower lid points, labelled 14 px
            // right of their midpoint.
            if (lidTop != null && lidBot != null) { strokeLine(lidTop, lidBot, accentYellow, w = 1.5f); drawLabel("PF-L: ${"%.1f".format(dist(lidTop, lidBot))}", p = Offset((lidTop.x + lidBot.x)/2f + 14f, (lidTop.y + lidBot.y)/2f)) }
        }
    }
}

// ── ImageProxy → Bitmap extension ─────────────────────────────────────────

private fun androidx.camera.core.ImageProxy.toBitmap(): Bitmap {
    // Builds an NV21 buffer from the three YUV planes, compresses it to JPEG at quality 90, and
    // decodes that into a Bitmap. A failed decode or any exception yields a blank ARGB bitmap of
    // the frame size, so the analyzer always gets a bitmap.
    return try {
        val yPlane = planes[0]
        val uPlane = planes[1]
        val vPlane = planes[2]
        val yRowStride  = yPlane.rowStride
        val uvRowStride = vPlane.rowStride
        val uvPixelStride = vPlane.pixelStride
        val uRowStride  = uPlane.rowStride
        val uPixelStride = uPlane.pixelStride

        // NV21 holds a full-size Y plane followed by interleaved chroma at quarter size. Example:
        // 640×480 needs 307200 + 153600 = 460800 bytes.
        val nv21 = ByteArray(width * height + width * height / 2)
        var pos = 0

        val yBuf = yPlane.buffer
        for (row in 0 until height) {
            // Rows can be padded past the width. Seeking to row × rowStride and copying only width
            // bytes leaves the padding out.
            yBuf.position(row * yRowStride)
            yBuf.get(nv21, pos, width)
            pos += width
        }

        val vBuf = vPlane.buffer
        val uBuf = uPlane.buffer
        // Chroma is subsampled 2×2, so there is one V,U pair per block of four pixels. Pixel
        // stride steps over interleaved or padded bytes in each source plane.
        for (row in 0 until height / 2) {
            for (col in 0 until width / 2) {
                // NV21 order puts V before U in each pair.
                nv21[pos++] = vBuf.get(row * uvRowStride + col * uvPixelStride)
                nv21[pos++] = uBuf.get(row * uRowStride  + col * uPixelStride)
            }
        }

        val yuv = YuvImage(nv21, ImageFormat.NV21, width, height, null)
        val out  = ByteArrayOutputStream()
        yuv.compressToJpeg(Rect(0, 0, width, height), 90, out)
        // A null decode falls back to an empty bitmap of the same size, keeping downstream sizes
        // consistent.
        BitmapFactory.decodeByteArray(out.toByteArray(), 0, out.size())
            ?: Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    } catch (e: Exception) {
        Log.e("TheMonkey", "ImageProxy.toBitmap failed: ${e.message}", e)
        // The exception is logged with its stack trace before the blank bitmap is returned.
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    }
}
