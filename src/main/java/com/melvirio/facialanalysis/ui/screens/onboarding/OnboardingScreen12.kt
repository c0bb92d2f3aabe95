/*
 * Runs face-landmark analysis on the captured front and side photos while showing a timed scan
 * animation, then moves on to the next step. Two LaunchedEffects start together. One detects
 * landmarks on both bitmaps from ScanDataHolder off the main thread, stores the merged metrics and
 * reports them through onAnalysisComplete; the other drives the bottom progress bar. They share
 * the analysisComplete flag, so the bar holds at 90% until analysis ends, and onContinue fires
 * only once the bar reaches 100%. An infinite transition sweeps a line over the front photo and
 * also ticks the cycling metric readout beneath it.
 */
package com.melvirio.facialanalysis.ui.screens.onboarding

import android.graphics.Bitmap
import android.util.Log
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melvirio.facialanalysis.data.mediapipe.FaceLandmarkerService
import com.melvirio.facialanalysis.data.mediapipe.FacialMetricsCalculator
import com.melvirio.facialanalysis.data.mediapipe.ProfileType
import com.melvirio.facialanalysis.data.models.ScanDataHolder
import com.melvirio.facialanalysis.ui.theme.AscensionBackground
import com.melvirio.facialanalysis.ui.theme.AscensionOrange
import com.melvirio.facialanalysis.ui.theme.AscensionYellow
import com.melvirio.facialanalysis.ui.theme.instrumentSerif
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlin.math.PI
import kotlin.math.cos

private const val TAG = "OnboardingScreen12"

/**
 * Readout titles, where index i pairs with row i of SCAN_FAKE_VALUES; the size of this list sets
 * the cycle length of activeMetricIdx.
 */
private val SCAN_METRICS = listOf(
    "Canthal Tilt",
    "Inter-Pupillary Distance",
    "Facial Width-Height Ratio",
    "Facial Thirds Score",
    "Midface Ratio",
    "Symmetry Score",
)

/**
 * One row of display strings per entry in SCAN_METRICS, in the same order; the readout shows the
 * first string of the active row.
 */
private val SCAN_FAKE_VALUES = listOf(
    listOf("3.2°", "4.1°", "2.9°", "3.7°", "1.5°", "4.3°"),
    listOf("63 mm", "64 mm", "61 mm", "62 mm", "65 mm", "63 mm"),
    listOf("1.83", "1.91", "1.78", "1.87", "1.95", "1.82"),
    listOf("87%", "91%", "83%", "88%", "85%", "90%"),
    listOf("0.98", "0.94", "1.02", "0.91", "0.97", "1.00"),
    listOf("94%", "88%", "96%", "91%", "93%", "95%"),
)

/**
 * Scan progress screen.
 * Shows the user's front face photo with a yellow scan line sweeping over it,
 * cycles through fake facial metric readouts and runs the facial analysis.
 */
@Composable
fun OnboardingScreen12(
    onContinue: () -> Unit,
    onAnalysisComplete: (String, Int, Map<String, Double>) -> Unit = { _,_,_ -> },
) {
    val context = LocalContext.current
    // Progress fraction read by the bottom bar; only the progress loop writes it.
    val progress = remember { mutableFloatStateOf(0f) }
    // Index into SCAN_METRICS and SCAN_FAKE_VALUES; it stays in 0..5 because its writer takes the
    // elapsed slot modulo SCAN_METRICS.size.
    val activeMetricIdx = remember { mutableIntStateOf(0) }
    // Set by the analysis effect once onAnalysisComplete has been called; the progress loop polls
    // it to leave its 90% hold.
    var analysisComplete = remember { mutableStateOf(false) }

    // Start time for metric cycling
    val animStartMs = remember { System.currentTimeMillis() }
    val infiniteTransition = rememberInfiniteTransition(label = "scan")
    // scan rises linearly from 0 to 1 every 2000 ms and then restarts at 0. The restart does not
    // jump, because scanOffset is at the top at both 0 and 1.
    val scan by infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(2000, easing = LinearEasing)
        ),
        label = "scanU"
    )
    // Scan line position: cosine wave from top(0) to bottom(1) and back
    val scanOffset = (1f - cos(scan * 2f * PI.toFloat())) * 0.5f

    // Update metric index based on time (cycle every 2 seconds)
    LaunchedEffect(scan) {
        // This effect is keyed on scan, so it relaunches on every animation frame, but the index
        // comes from wall-clock time since first composition. For example, 7,500 ms elapsed gives
        // 7500 / 2000 = 3 and 3 % 6 = 3, showing Facial Thirds Score; at 12,000 ms it wraps back
        // to 0.
        val cycling = ((System.currentTimeMillis() - animStartMs) / 2000L) % SCAN_METRICS.size
        // Writes only on a change, so frames within the same 2 s slot cause no state write and no
        // extra recomposition.
        if (cycling.toInt() != activeMetricIdx.intValue) {
            activeMetricIdx.intValue = cycling.toInt()
        }
    }

    // Run analysis on both bitmaps
    LaunchedEffect(Unit) {
        // Both photos come from the shared ScanDataHolder, and analysis runs only if both are
        // present. Otherwise the callback still fires with an empty map, so the flow continues.
        val front = ScanDataHolder.frontBitmap
        val side = ScanDataHolder.sideBitmap
        Log.d("TheMonkey", "Screen12: front=${front?.width}x${front?.height}, side=${side?.width}x${side?.height}")
        if (front != null && side != null) {
            // Detection and metric math run on Dispatchers.Default so the main thread keeps
            // drawing the animation; the block's value is the merged map.
            withContext(Dispatchers.Default) {
                // Confidence thresholds of 0.1 let weak detections on still photos still yield
                // landmarks; a null service leaves both metric maps empty.
                val service = FaceLandmarkerService.createStillImageService(
                    context,
                    minFaceDetectionConfidence = 0.1f,
                    minFacePresenceConfidence = 0.1f,
                    minTrackingConfidence = 0.1f,
                )
                Log.d("TheMonkey", "Screen12: service=${if (service != null) "OK" else "NULL"}")
                val frontResultLandmark = service?.detect(front)
                // Only the first detected face is used. No face, a null result or a null service
                // each give an empty list, and so an empty metric map.
                val frontFaceLandmarks = frontResultLandmark?.faceLandmarkerResult?.faceLandmarks()?.firstOrNull() ?: emptyList()
                val frontMetrics = if (frontFaceLandmarks.isNotEmpty())
                    FacialMetricsCalculator.calculateMetrics(frontFaceLandmarks, front.width, front.height, ProfileType.FRONT)
                else emptyMap()
                Log.d("TheMonkey", "Screen12: front landmarks=${frontFaceLandmarks.size}, metrics=${frontMetrics.keys}")

                // The same service instance is reused for the side photo before it is closed, so
                // close must stay after both detect calls.
                val sideResultLandmark = service?.detect(side)
                val sideFaceLandmarks = sideResultLandmark?.faceLandmarkerResult?.faceLandmarks()?.firstOrNull() ?: emptyList()
                val sideMetrics = if (sideFaceLandmarks.isNotEmpty())
                    FacialMetricsCalculator.calculateMetrics(sideFaceLandmarks, side.width, side.height, ProfileType.SIDE)
                else emptyMap()
                Log.d("TheMonkey", "Screen12: side landmarks=${sideFaceLandmarks.size}, metrics=${sideMetrics.keys}")
                service?.close()
                // Map plus: for a key present in both maps, the side value replaces the front one.
                frontMetrics + sideMetrics
            }.also { mergedMetrics ->
                ScanDataHolder.computedMetrics = mergedMetrics
                Log.d("TheMonkey", "Screen12: final metrics count=${mergedMetrics.size}")
                // The metrics are stored in ScanDataHolder before the callback, so readers of the
                // holder and the callback see the same map.
                onAnalysisComplete("PENDING", 0, mergedMetrics)
            }
        } else {
            Log.d("TheMonkey", "Screen12: no bitmaps, skipping analysis")
            onAnalysisComplete("PENDING", 0, emptyMap())
        }

        // Set after the callback returns in either branch, which releases the progress loop from
        // its wait.
        analysisComplete.value = true
    }

    // Fast progress loop — runs concurrently with analysis
    LaunchedEffect(Unit) {
        // Phase 1: animate to 90% quickly while analysis runs
        while (progress.floatValue < 0.9f) {
            delay(33) // ~30fps updates
            // Adds 0.01 per tick, so about 90 ticks (roughly 3 s) reach 0.9. The cap pins the
            // value to exactly 0.9 when float rounding would overshoot, which lets the loop
            // condition end.
            progress.floatValue = (progress.floatValue + 0.01f).coerceAtMost(0.9f)
        }

        // Phase 2: wait for analysis, then slow-walk remaining 10%
        while (!analysisComplete.value) {
            // Holds the bar at 90% for as long as analysis takes, checking every 50 ms.
            delay(50)
        }
        while (progress.floatValue < 1f) {
            delay(300) // slow walk: ~3.3 updates/sec
            // Ten more 0.01 steps at 300 ms each add about 3 s, so the screen lasts at least about
            // 6 s even when analysis finishes at once; the cap to 1f ends the loop.
            progress.floatValue = (progress.floatValue + 0.01f).coerceAtMost(1f)
        }

        // Called only after progress reaches 1, and that waits on analysisComplete, so navigation
        // never comes before onAnalysisComplete.
        onContinue()
    }

    // The outer Box stacks the content column and the bottom progress bar, which is aligned to its
    // bottom edge.
    Box(modifier = Modifier
        .fillMaxSize()
        .background(Color.Black)
    ) {
        BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
            val totalHeight = maxHeight - 40.dp
            val readoutRowHeight = 72.dp
            val spacing = 12.dp
            // The photo takes what is left after the column's top and bottom padding, the spacedBy
            // gap, a reserved readout height and the 3 dp progress bar. For example, an 800 dp
            // tall screen gives 800 - 40 - 12 - 72 - 20 - 3 = 653 dp.
            val imageHeight = totalHeight - spacing - readoutRowHeight - 20.dp - 3.dp

            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 20.dp)
                    .padding(top = 40.dp, bottom = 20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // ── Photo container with scan line ──
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(imageHeight)
                        .clip(RoundedCornerShape(20.dp))
                        .border(
                            width = 1.5.dp,
                            brush = Brush.linearGradient(listOf(
                                AscensionYellow.copy(alpha = 0.3f),
                                AscensionOrange.copy(alpha = 0.2f),
                            )),
                            shape = RoundedCornerShape(20.dp),
                        )
                        .background(AscensionBackground)
                ) {
                    // Front face photo
                    ScanDataHolder.frontBitmap?.let { bmp ->
                        val imageBitmap = remember(bmp) { bmp.copy(Bitmap.Config.ARGB_8888, false) ?: bmp }
                        // The bitmap is copied to ARGB_8888 once per bitmap through remember, and
                        // if copy returns null the original is drawn instead. Crop fills the
                        // container and trims any overflow.
                        Image(
                            bitmap = imageBitmap.asImageBitmap(),
                            contentDescription = null,
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop,
                            alpha = 0.88f,
                        )
                    }

                    // Scan bar using yellow branding
                    Canvas(modifier = Modifier.fillMaxSize()) {
                        // y follows scanOffset, so the line starts at the top, reaches the bottom
                        // halfway through each 2 s cycle and then returns.
                        val y = scanOffset * size.height
                        // The glow band extends 6% of the height above and below the line. Near
                        // the edges it spills past the box and is cut off by the container's
                        // rounded clip.
                        val beamHalf = size.height * 0.06f
                        drawRect(
                            brush = Brush.verticalGradient(
                                colors = listOf(
                                    Color.Transparent,
                                    Color(0x12FDD835),
                                    Color(0x44FDD835),
                                    Color(0xCCFF9800),
                                    Color(0x44FDD835),
                                    Color(0x12FDD835),
                                    Color.Transparent,
                                ),
                                startY = y - beamHalf,
                                endY = y + beamHalf,
                            ),
                            topLeft = Offset(0f, y - beamHalf),
                            size = Size(size.width, beamHalf * 2),
                        )
                        // A 3 px line (pixels, not dp) that fades out at both sides marks the
                        // centre of the beam over the glow.
                        drawLine(
                            brush = Brush.horizontalGradient(
                                listOf(
                                    Color.Transparent,
                                    Color(0xFFFFD600),
                                    AscensionOrange,
                                    Color(0xFFFFD600),
                                    Color.Transparent,
                                )
                            ),
                            start = Offset(0f, y),
                            end = Offset(size.width, y),
                            strokeWidth = 3f,
                        )
                    }
                }

                // ── Metric readout — big number next to small title ──
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Color.Black.copy(alpha = 0.85f), RoundedCornerShape(14.dp))
                        .border(1.dp, Brush.horizontalGradient(listOf(
                            AscensionYellow.copy(alpha = 0.35f),
                            AscensionOrange.copy(alpha = 0.25f),
                        )), RoundedCornerShape(14.dp))
                        .padding(horizontal = 20.dp, vertical = 16.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Both texts index by activeMetricIdx, so the title and the value change
                    // together every 2 s.
                    Text(
                        text = SCAN_METRICS[activeMetricIdx.intValue],
                        modifier = Modifier.weight(1f).padding(end = 12.dp),
                        color = Color.White.copy(alpha = 0.6f),
                        style = MaterialTheme.typography.bodySmall.copy(
                            fontSize = 12.sp, letterSpacing = 0.5.sp,
                        ),
                    )
                    Text(
                        text = SCAN_FAKE_VALUES[activeMetricIdx.intValue][0],
                        color = AscensionYellow,
                        style = MaterialTheme.typography.titleLarge.copy(
                            fontSize = 24.sp, fontFamily = instrumentSerif,
                        ),
                    )
                }
            }
        }

        // ── Bottom progress bar: faint white track, yellow→orange fill ──
        Box(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .height(3.dp)
                .background(Color.White.copy(alpha = 0.08f))
        ) {
            // The fill width is the progress fraction, and coerceIn keeps that fraction within
            // 0..1. This bar is the 3 dp subtracted when sizing the photo.
            Box(
                modifier = Modifier
                    .fillMaxHeight()
                    .fillMaxWidth(progress.floatValue.coerceIn(0f, 1f))
                    .background(
                        Brush.horizontalGradient(
                            listOf(AscensionYellow, AscensionOrange)
                        )
                    )
            )
        }
    }
}
