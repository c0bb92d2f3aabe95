/*
 * Shows a front and a side photo with landmark overlays above a swipeable list of scored
 * measurements, then hands the merged measurements to a callback. FacialMetricsScreen starts
 * analyzeProfiles once on a background dispatcher and passes it the state holders for landmarks,
 * metrics, status text and the loading flag. While that flag is true, only a pulsing spinner and
 * the status text are shown. Afterwards one pagerState drives the pager, the tab labels and the
 * highlighted portrait. One selectedMetric key is toggled by MetricRow taps and read by both
 * ProfileTab canvases, which draw that key's lines and points from METRIC_LINES and METRIC_POINTS.
 */
package com.melvirio.facialanalysis.ui.screens.scan

import android.graphics.Bitmap
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsBottomHeight
import androidx.compose.foundation.layout.windowInsetsTopHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melvirio.facialanalysis.data.mediapipe.FacialMetricsCalculator.LandmarkIndices
import com.melvirio.facialanalysis.data.mediapipe.ProfileType
import com.melvirio.facialanalysis.ui.theme.AscensionBackground
import com.melvirio.facialanalysis.ui.theme.AscensionButtonBorder
import com.melvirio.facialanalysis.ui.theme.AscensionRed
import com.melvirio.facialanalysis.ui.theme.AscensionSurface
import com.melvirio.facialanalysis.ui.theme.AscensionSurfaceElevated
import com.melvirio.facialanalysis.ui.theme.AscensionTextMuted
import com.melvirio.facialanalysis.ui.theme.AscensionTextPrimary
import com.melvirio.facialanalysis.ui.theme.AscensionTextSecondary
import com.melvirio.facialanalysis.ui.theme.AscensionTextTertiary
import com.melvirio.facialanalysis.ui.theme.GoldMid
import com.melvirio.facialanalysis.ui.theme.InstrumentSerif
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.abs

/**
 * Reports the combined front and side metrics through onGenerateResults and forwards onBack to the
 * header button. All analysis results live in remembered state, so they survive recomposition but
 * are lost when the screen leaves composition.
 */
@Composable
fun FacialMetricsScreen(
    frontBitmap: Bitmap,
    sideBitmap: Bitmap,
    onGenerateResults: (Map<String, Double>) -> Unit,
    onBack: () -> Unit
) {
    // Read during composition because a CompositionLocal cannot be read inside the coroutine
    // below; it is handed on to analyzeProfiles.
    val context = LocalContext.current
    // Empty until filled; any key still absent when the list shows appears in MetricRow as a dash
    // with an empty bar and no verdict.
    val frontMetrics = remember { mutableStateOf<Map<String, Double>>(emptyMap()) }
    val sideMetrics  = remember { mutableStateOf<Map<String, Double>>(emptyMap()) }
    // ProfileTab skips its overlay canvas entirely while a list is empty, so a profile with no
    // landmarks shows only the photo.
    val frontLm      = remember { mutableStateOf<List<NormalizedLandmark>>(emptyList()) }
    val sideLm       = remember { mutableStateOf<List<NormalizedLandmark>>(emptyList()) }
    // Starts true so the first frame shows the spinner. The content branch, and with it pagerState
    // and selectedMetric, is only composed once this becomes false.
    val isLoading    = remember { mutableStateOf(true) }
    // Passed to analyzeProfiles as a mutable holder, so the caption under the spinner can change
    // while loading runs.
    val statusMessage = remember { mutableStateOf("Reading your features...") }
    // Scope tied to this composition, needed because the tab labels call the suspending
    // scrollToPage from a click handler.
    val scope = rememberCoroutineScope()

    // Keyed on Unit, so the analysis runs once per entry into composition; new bitmap arguments
    // later do not restart it, and leaving composition cancels it.
    LaunchedEffect(Unit) {
        // Runs the analysis off the main thread so the spinner keeps animating while it works.
        withContext(Dispatchers.Default) {
            analyzeProfiles(frontBitmap, sideBitmap, context, statusMessage, frontLm, sideLm, frontMetrics, sideMetrics, isLoading)
        }
    }

    Box(modifier = Modifier
        .fillMaxSize()
        .background(AscensionBackground)) {

        if (isLoading.value) {
            Box(Modifier.fillMaxSize(), Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // Exists only while the loading branch is composed. Alpha swings from 0.3 to 1
                    // over 1000 ms and back, pulsing the spinner colour.
                    val infTrans = rememberInfiniteTransition(label = "proc")
                    val pa by infTrans.animateFloat(0.3f, 1f,
                        infiniteRepeatable(tween(1000), RepeatMode.Reverse), label = "g")
                    CircularProgressIndicator(
                        modifier    = Modifier.size(48.dp),
                        color       = GoldMid.copy(alpha = pa),
                        strokeWidth = 2.dp)
                    Spacer(Modifier.height(16.dp))
                    Text(
                        text  = statusMessage.value,
                        color = AscensionTextSecondary,
                        style = MaterialTheme.typography.bodyMedium)
                }
            }
        } else {
            // Page 0 is front and page 1 is side; the tab labels, the portrait highlight and the
            // pager content all rely on this numbering.
            val pagerState = rememberPagerState { 2 } // Front, Side
            // A single selection is shared by both pages and both portraits. It is remembered
            // inside this branch, so it resets if loading ever turns back on.
            val selectedMetric = remember { mutableStateOf<String?>(null) }
            // Map addition lets the side value win if a key appears in both. It is recomputed each
            // recomposition, and the button's onClick captures the current result.
            val allMetrics = frontMetrics.value + sideMetrics.value

            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Reserves the status bar height so the header does not sit under it.
                Spacer(modifier = Modifier.windowInsetsTopHeight(WindowInsets.statusBars))

                // ── Header ────────────────────────────────────────────────────
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    IconButton(onClick = onBack) { facialMetricsBackIcon() }
                    Text(
                        text = "FACIAL METRICS",
                        style = MaterialTheme.typography.labelLarge.copy(letterSpacing = 0.5.sp),
                        color = AscensionTextPrimary
                    )
                    // Must stay as wide as the back button for SpaceBetween to keep the title
                    // centred.
                    Box(Modifier.size(48.dp)) // Spacer for symmetry
                }

                // Portrait Strip
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 20.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // The highlight border follows the pager's current page, not a tap on the
                    // image. Both tabs receive the same selectedKey and each one filters it by its
                    // own type.
                    ProfileTab(
                        frontBitmap, frontLm.value, "FRONT", pagerState.currentPage == 0, 
                        selectedKey = selectedMetric.value, type = ProfileType.FRONT,
                        modifier = Modifier.weight(1f)
                    )
                    ProfileTab(
                        sideBitmap, sideLm.value, "SIDE", pagerState.currentPage == 1, 
                        selectedKey = selectedMetric.value, type = ProfileType.SIDE,
                        modifier = Modifier.weight(1f)
                    )
                }

                Spacer(modifier = Modifier.height(12.dp))

                // Tab Selector Row
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 20.dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The counts are fixed text matching the nine FRONT_METRICS and five
                    // SIDE_METRICS entries, so they must be edited along with those lists.
                    listOf("FRONT (9)" to 0, "SIDE (5)" to 1).forEach { (label, index) ->
                        Text(
                            text = label,
                            modifier = Modifier
                                .clickable {
                                    // Jumps straight to the page without animation; the call
                                    // suspends, hence the launch.
                                    scope.launch { pagerState.scrollToPage(index) }
                                }
                                .padding(horizontal = 16.dp, vertical = 4.dp),
                            style = MaterialTheme.typography.labelMedium.copy(letterSpacing = 1.5.sp),
                            color = if (pagerState.currentPage == index) GoldMid else AscensionTextMuted
                        )
                    }
                }

                // Content with Swipe
                HorizontalPager(
                    state = pagerState,
                    modifier = Modifier.weight(1f)
                ) { page ->
                    val (metrics, list) = if (page == 0) {
                        // The page index picks both the value map and the ordered info list; rows
                        // follow the list order, not the map order.
                        frontMetrics.value to FRONT_METRICS
                    } else {
                        sideMetrics.value to SIDE_METRICS
                    }
                    // Tapping the selected row clears the selection, and tapping another row
                    // replaces it. For example, with "IPD_mm" selected, tapping it gives null,
                    // while tapping "fWHR" selects "fWHR".
                    MetricsList(
                        metrics, 
                        list, 
                        selectedKey = selectedMetric.value,
                        onMetricSelected = { key -> 
                            selectedMetric.value = if (selectedMetric.value == key) null else key
                        }
                    )
                }

                // ── Bottom Button ─────────────────────────────────────────────
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(
                            Brush.verticalGradient(
                                listOf(Color.Transparent, AscensionBackground)
                            )
                        )
                        .padding(horizontal = 24.dp, vertical = 16.dp)
                ) {
                    // Sends allMetrics as captured at the last recomposition. The button stays
                    // clickable even if both maps are empty.
                    Button(
                        onClick = { onGenerateResults(allMetrics) },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(54.dp),
                        shape = RoundedCornerShape(16.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = Color.Transparent),
                        contentPadding = PaddingValues(0.dp)
                    ) { facialMetricsGenerateButtonContent() }
                }

                // Keeps the button clear of the navigation bar.
                Spacer(modifier = Modifier.windowInsetsBottomHeight(WindowInsets.navigationBars))
            }
        }
    }
}

// ── Profile tab ───────────────────────────────────────────────────────────────

@Composable
private fun ProfileTab(
    bitmap: Bitmap,
    lm: List<NormalizedLandmark>,
    label: String,
    selected: Boolean,
    selectedKey: String? = null,
    type: ProfileType = ProfileType.FRONT,
    modifier: Modifier = Modifier
) {
    // Draws one photo cropped to fill a 160 dp box and maps landmarks onto the same crop, so the
    // overlay lines up with the visible image. The border is thicker and gold when this tab's page
    // is current.
    Box(
        modifier = modifier
            .height(160.dp)
            .clip(RoundedCornerShape(12.dp))
            .border(
                width = if (selected) 2.dp else 1.dp,
                color = if (selected) GoldMid else AscensionButtonBorder,
                shape = RoundedCornerShape(12.dp)
            )
    ) {
        // Makes one ARGB_8888 copy per bitmap instance. Bitmap.copy returns null if it fails, and
        // then the original is shown instead.
        val safeBmp = remember(bitmap) { bitmap.copy(Bitmap.Config.ARGB_8888, false) ?: bitmap }
        Image(
            bitmap = safeBmp.asImageBitmap(),
            contentDescription = label,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )
        // With no landmarks, the canvas is not composed at all.
        if (lm.isNotEmpty()) {
            Canvas(Modifier.fillMaxSize()) {
                // Reproduces ContentScale.Crop by scaling with whichever factor covers the canvas
                // and splitting the overflow evenly. Example: a 1000×1000 bitmap on a 200×160
                // canvas gives bmpAspect 1 < 1.25, so s = 0.2. The image becomes 200×200, ox = 0
                // and oy = (160−200)/2 = −20.
                val bmpAspect = bitmap.width.toFloat() / bitmap.height.toFloat()
                val canvAspect = size.width / size.height
                // A bitmap wider than the canvas is fitted to the height, so ox becomes negative
                // and the sides are cut; otherwise it is fitted to the width and oy is negative.
                val (scale, ox, oy) = if (bmpAspect > canvAspect) {
                    val s = size.height / bitmap.height.toFloat()
                    Triple(s, (size.width - bitmap.width * s) / 2f, 0f)
                } else {
                    val s = size.width / bitmap.width.toFloat()
                    Triple(s, 0f, (size.height - bitmap.height * s) / 2f)
                }

                // Determine relevant highlight lines AND points for this profile
                val isFront = type == ProfileType.FRONT
                // Any key not in SIDE_METRIC_KEYS counts as a front metric. Selecting a side
                // metric therefore leaves the front tab in its default mesh view, and selecting a
                // front metric does the same for the side tab.
                val highlightKey = selectedKey?.takeIf { 
                    if (isFront) it !in SIDE_METRIC_KEYS else it in SIDE_METRIC_KEYS 
                }
                // Both lookups use the same keys, because METRIC_POINTS is derived from
                // METRIC_LINES, so they are null together.
                val pairs = highlightKey?.let { METRIC_LINES[it] }
                val pointsToHighlight = highlightKey?.let { METRIC_POINTS[it] }

                // Highlight mode dims the mesh and draws the selected metric on top; the drawing
                // order below makes later shapes paint over earlier ones.
                if (pairs != null && pointsToHighlight != null) {
                    // 1. Draw "Grey" Scanned Mesh (Subtle context)
                    lm.forEachIndexed { i, _ ->
                        if (i % 5 == 0 || i >= 468) {
                            // Draws every fifth landmark plus every index from 468 upward at low
                            // alpha, as faint context behind the highlight.
                            landmarkOffset(lm, bitmap, scale, ox, oy, i)?.let {
                                drawCircle(Color.White.copy(alpha = 0.12f), radius = 1.dp.toPx(), center = it)
                            }
                        }
                    }

                    // 2. Draw dual-line glow
                    pairs.forEach { (idxA, idxB) ->
                        val start = landmarkOffset(lm, bitmap, scale, ox, oy, idxA)
                        val end   = landmarkOffset(lm, bitmap, scale, ox, oy, idxB)
                        // A pair is skipped if either index lies outside this tab's landmark list.
                        if (start != null && end != null) {
                            // Outer translucent gold glow
                            drawLine(
                                color       = GoldMid.copy(alpha = 0.35f),
                                start       = start,
                                end         = end,
                                strokeWidth = 4.dp.toPx()
                            )
                            // Inner crisp white line
                            drawLine(
                                color       = Color.White.copy(alpha = 0.9f),
                                start       = start,
                                end         = end,
                                strokeWidth = 1.5.dp.toPx()
                            )
                        }
                    }

                    // 3. Draw bright landmark points
                    pointsToHighlight.forEach { idx ->
                        landmarkOffset(lm, bitmap, scale, ox, oy, idx)?.let {
                            // Three circles stack from largest to smallest, each painting over the
                            // last: a 7 dp translucent halo, a 4 dp white ring and a 2.5 dp gold
                            // core.
                            drawCircle(GoldMid.copy(alpha = 0.5f), radius = 7.dp.toPx(), center = it)
                            drawCircle(Color.White, radius = 4.dp.toPx(), center = it)
                            drawCircle(GoldMid, radius = 2.5.dp.toPx(), center = it)
                        }
                    }
                } else {
                    // Default mesh view: sparse landmark dots
                    lm.forEachIndexed { i, _ ->
                        if (i % 4 == 0 || i >= 468) {
                            // Draws every fourth landmark plus all from 468 upward. For a
                            // 480-entry list that gives 117 dots for indices 0 to 464 plus 12 for
                            // 468 to 479, so 129 in all.
                            landmarkOffset(lm, bitmap, scale, ox, oy, i)?.let {
                                drawCircle(GoldMid.copy(alpha = 0.65f), radius = 1.5.dp.toPx(), center = it)
                            }
                        }
                    }
                }
            }
        }
        // The label badge sits bottom-left and turns gold with black text when the tab is current.
        Box(
            modifier = Modifier
                .align(Alignment.BottomStart)
                .padding(8.dp)
                .clip(RoundedCornerShape(4.dp))
                .background(if (selected) GoldMid else Color.Black.copy(alpha = 0.6f))
                .padding(horizontal = 6.dp, vertical = 2.dp)
        ) {
            Text(
                text  = label,
                color = if (selected) Color.Black else AscensionTextPrimary,
                fontSize = 9.sp,
                style = MaterialTheme.typography.labelSmall
            )
        }
    }
}

/**
 * Converts a normalized landmark to canvas pixels: multiplying by the bitmap size gives bitmap
 * pixels, then scale and offset place it on the crop. Example: x = 0.5 on a 1000-wide bitmap with
 * scale 0.2 and ox 0 gives 100. Callers use the null result to skip drawing.
 */
private fun landmarkOffset(
    lm: List<NormalizedLandmark>, bitmap: Bitmap,
    scale: Float, ox: Float, oy: Float, idx: Int
): Offset? {
    // Out-of-range indices, including any index when the list is empty, give null instead of
    // throwing.
    if (idx !in lm.indices) return null
    val l = lm[idx]
    return Offset(l.x() * bitmap.width * scale + ox,
        l.y() * bitmap.height * scale + oy)
}

// ── Metrics list ─────────────────────────────────────────────────────────────

@Composable
private fun MetricsList(
    metrics: Map<String, Double>,
    infos:   List<MetricInfo>,
    selectedKey: String? = null,
    onMetricSelected: (String) -> Unit = {}
) {
    // Shows one row per info in list order and passes null for any key missing from metrics.
    LazyColumn(
        contentPadding = PaddingValues(horizontal = 20.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        itemsIndexed(infos) { idx, info ->
            val value = metrics[info.key]
            // Staggers the entry animation by 45 ms per index, so the row at index 8 starts
            // filling at 360 ms.
            MetricRow(
                info = info, 
                value = value, 
                animDelay = idx * 45,
                selected = selectedKey == info.key,
                onClick = { onMetricSelected(info.key) }
            )
        }
    }
}

/**
 * Shows name, description, formatted value, a score bar and a verdict; the score, bar colour and
 * verdict all come from one closeness-to-ideal calculation.
 */
@Composable
internal fun MetricRow(
    info: MetricInfo, 
    value: Double?, 
    animDelay: Int,
    selected: Boolean = false,
    onClick: () -> Unit = {}
) {
    // Stays false until the staggered delay ends, which holds the bar at zero. A row that leaves
    // and re-enters composition starts the animation again.
    var visible by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { delay(animDelay.toLong()); visible = true }

    // Score is 1 at the middle of the ideal range and falls linearly to 0 at either bound, clamped
    // beyond them. Example for IPD 62–68: the midpoint is 65 and the half width is 3. A value of
    // 63.5 deviates by 1.5, giving normDev 0.5 and score 0.5. A value of 70 gives 5/3, clamped to
    // 1, so score 0. A value exactly on a bound also scores 0.
    val score = if (value == null) 0f else {
        val rangeWidth = info.idealHigh - info.idealLow
        val idealMid   = (info.idealHigh + info.idealLow) / 2.0
        val deviation  = abs(value - idealMid)
        val normDev    = (deviation / (rangeWidth / 2.0)).coerceIn(0.0, 1.0)
        (1.0 - normDev).toFloat()
    }
    // The target is 0 until visible, and always 0 for a missing value, so the bar springs up from
    // empty.
    val animScore by animateFloatAsState(
        if (visible && value != null) score else 0f,
        spring(dampingRatio = 0.8f,
            stiffness = 200f),
        label = "bar${info.key}")

    // The same 0.75 and 0.45 thresholds pick the verdict text below, so colour and label always
    // agree. A missing value scores 0 and takes the red colour.
    val barColor = when {
        score > 0.75f -> Color(0xFF4CAF50)
        score > 0.45f -> GoldMid
        else          -> AscensionRed
    }

    Card(
        modifier  = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        shape     = RoundedCornerShape(12.dp),
        colors    = CardDefaults.cardColors(containerColor = AscensionSurface),
        border    = BorderStroke(
            width = if (selected) 1.5.dp else 1.dp,
            color = if (selected) GoldMid else AscensionButtonBorder
        )
    ) {
        Column(Modifier.padding(horizontal = 16.dp, vertical = 12.dp)) {
            Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.Bottom) {
                Column(Modifier.weight(1f)) {
                    Text(info.displayName,
                        style = MaterialTheme.typography.titleSmall.copy(letterSpacing = (-0.8).sp),
                        color = AscensionTextPrimary,
                        fontWeight = FontWeight.Medium)
                    Text(info.description,
                        style = MaterialTheme.typography.bodySmall.copy(letterSpacing = (-0.5).sp),
                        color = AscensionTextTertiary, maxLines = 1)
                }
                if (value != null) {
                    Text(
                        text  = if (info.unit.isEmpty()) "%.2f".format(value) else "%.1f".format(value) + info.unit,
                        style = MaterialTheme.typography.titleMedium.copy(
                            fontFamily = InstrumentSerif, fontSize = 18.sp),
                        color = barColor, fontWeight = FontWeight.Normal, fontStyle = FontStyle.Italic)
                } else {
                    Text("—", style = MaterialTheme.typography.titleSmall, color = AscensionTextMuted)
                }
            }
            Spacer(Modifier.height(8.dp))
            Box(Modifier.fillMaxWidth().height(3.dp)
                .clip(RoundedCornerShape(2.dp))
                .background(AscensionSurfaceElevated)) {
                // The fraction of width equals the animated score, so 0.5 fills half the track.
                Box(Modifier.fillMaxWidth(animScore).fillMaxHeight()
                    .clip(RoundedCornerShape(2.dp))
                    .background(Brush.horizontalGradient(
                        listOf(barColor.copy(alpha = 0.7f), barColor))))
            }
            Row(Modifier.fillMaxWidth().padding(top = 2.dp), Arrangement.SpaceBetween, Alignment.Top) {
                // The bounds print as Kotlin Doubles, for example "Ideal: 62.0–68.0mm" or "Ideal:
                // 1.75–2.1".
                Text(
                    "Ideal: ${info.idealLow}–${info.idealHigh}${info.unit}",
                    style = MaterialTheme.typography.labelSmall,
                    color = AscensionTextMuted, fontSize = 9.sp)
                // An empty verdict for a missing value keeps the row layout stable.
                Text(
                    when { value == null -> ""
                        score > 0.75f -> "OPTIMAL"; score > 0.45f -> "ACCEPTABLE"; else -> "SUBOPTIMAL" },
                    style = MaterialTheme.typography.labelSmall,
                    color = barColor, fontSize = 9.sp,
                    letterSpacing = 0.5.sp)
            }
        }
    }
}

/**
 * The order here sets the row order on page 0. Each key must match a key in the front metrics map
 * to show a value and a key in METRIC_LINES to be highlighted.
 */
internal val FRONT_METRICS = listOf(
    MetricInfo("CanthalTilt_deg", "Canthal Tilt", "°", "Upward outer-corner tilt — hunter eyes, masculine attractiveness", 5.0, 12.0, ProfileType.FRONT),
    MetricInfo("IPD_mm", "Inter-Pupillary Distance", "mm", "Pupil spacing — wider set eyes signal stronger bone structure", 62.0, 68.0, ProfileType.FRONT),
    MetricInfo("FacialThirds_ScorePct", "Facial Thirds", "%", "Harmony of upper, mid, and lower face proportions", 80.0, 100.0, ProfileType.FRONT),
    MetricInfo("fWHR", "Face Width-Height Ratio", "", "Cheekbone width vs upper-face height — key masculinity marker", 1.75, 2.1, ProfileType.FRONT),
    MetricInfo("CheekboneToJaw_Ratio", "Cheekbone–Jaw Ratio", "", "Cheekbone prominence over jaw width — inverted triangle ideal", 1.1, 1.35, ProfileType.FRONT),
    MetricInfo("Midface_Ratio", "Midface Ratio", "", "Midface to lower-face vertical proportion — facial harmony", 0.85, 1.0, ProfileType.FRONT),
    MetricInfo("SymmetryScore_0to1", "Symmetry Score", "", "Bilateral facial symmetry — directly linked to genetic fitness", 0.92, 1.0, ProfileType.FRONT),
    MetricInfo("PhiltrumLowerChin_Ratio", "Philtrum–Chin Ratio", "", "Philtrum to lower chin balance — optimal near 1:2 ratio", 0.4, 0.6, ProfileType.FRONT),
    MetricInfo("EyeFissureWidth_Ratio", "Eye Fissure Ratio", "", "Eye opening height-to-width — almond shape is most attractive", 0.28, 0.35, ProfileType.FRONT),
)

/**
 * Sets the row order on page 1 and also fills SIDE_METRIC_KEYS, which decides which portrait draws
 * a selected key.
 */
internal val SIDE_METRICS = listOf(
    MetricInfo("MaxillaProjection_pctFH", "Maxilla Projection", "%", "Forward upper jaw projection — indicates strong mid-face development", 10.0, 20.0, ProfileType.SIDE),
    MetricInfo("GonialAngle_deg", "Gonial Angle", "°", "Jaw angle — lower value = sharper, more masculine jaw", 100.0, 120.0, ProfileType.SIDE),
    MetricInfo("CervicomentalAngle_deg", "Cervicomental Angle", "°", "Neck-chin definition angle — tighter = sharper jawline", 80.0, 90.0, ProfileType.SIDE),
    MetricInfo("NasolabialAngle_deg", "Nasolabial Angle", "°", "Nose-to-lip angle — reflects maxillary support and projection", 90.0, 105.0, ProfileType.SIDE),
    MetricInfo("MandibularPlaneTilt_deg", "Mandibular Tilt", "°", "Jaw plane slope — lower angle = horizontal jaw growth (masculine)", 3.0, 15.0, ProfileType.SIDE),
)

/**
 * Maps each metric key to index pairs joined by lines. Indices are looked up in the landmark list
 * of whichever tab draws the key, and pairs outside that list are skipped. A key missing here
 * leaves that portrait in its default mesh view.
 */
private val METRIC_LINES = mapOf(
    "CanthalTilt_deg" to listOf(LandmarkIndices.LEFT_EYE_INNER_CORNER to LandmarkIndices.LEFT_EYE_OUTER_CORNER, LandmarkIndices.RIGHT_EYE_INNER_CORNER to LandmarkIndices.RIGHT_EYE_OUTER_CORNER), // Both eyes
    "IPD_mm" to listOf(468 to 473),
    "FacialThirds_ScorePct" to listOf(LandmarkIndices.FOREHEAD_TOP to LandmarkIndices.NOSE_BRIDGE, LandmarkIndices.NOSE_BRIDGE to LandmarkIndices.NOSE_BASE, LandmarkIndices.NOSE_BASE to LandmarkIndices.CHIN),
    "fWHR" to listOf(LandmarkIndices.LEFT_CHEEKBONE to LandmarkIndices.RIGHT_CHEEKBONE, LandmarkIndices.NOSE_BRIDGE to LandmarkIndices.UPPER_LIP), // Width across face and upper-face height
    "CheekboneToJaw_Ratio" to listOf(LandmarkIndices.LEFT_CHEEKBONE to LandmarkIndices.RIGHT_CHEEKBONE, LandmarkIndices.LEFT_JAW to LandmarkIndices.RIGHT_JAW),
    "Midface_Ratio" to listOf(LandmarkIndices.NOSE_BRIDGE to LandmarkIndices.NOSE_BASE, LandmarkIndices.NOSE_BASE to LandmarkIndices.CHIN),
    "SymmetryScore_0to1" to listOf(LandmarkIndices.LEFT_EYE_OUTER_CORNER to LandmarkIndices.RIGHT_EYE_OUTER_CORNER, LandmarkIndices.LEFT_CHEEKBONE to LandmarkIndices.RIGHT_CHEEKBONE),
    "PhiltrumLowerChin_Ratio" to listOf(LandmarkIndices.PHILTRUM_TOP to LandmarkIndices.UPPER_LIP, LandmarkIndices.LOWER_LIP_BOTTOM to LandmarkIndices.CHIN),
    "EyeFissureWidth_Ratio" to listOf(LandmarkIndices.LEFT_EYE_OUTER_CORNER to LandmarkIndices.LEFT_EYE_INNER_CORNER, LandmarkIndices.LEFT_EYE_TOP to LandmarkIndices.LEFT_EYE_BOTTOM, LandmarkIndices.RIGHT_EYE_OUTER_CORNER to LandmarkIndices.RIGHT_EYE_INNER_CORNER, LandmarkIndices.RIGHT_EYE_TOP to LandmarkIndices.RIGHT_EYE_BOTTOM),
    "MaxillaProjection_pctFH" to listOf(LandmarkIndices.SIDE_NASION to LandmarkIndices.SIDE_MENTON, LandmarkIndices.SIDE_NASION to LandmarkIndices.SIDE_SUBNASALE, LandmarkIndices.SIDE_SUBNASALE to LandmarkIndices.SIDE_MENTON),
    "GonialAngle_deg" to listOf(LandmarkIndices.SIDE_GONION to LandmarkIndices.SIDE_MENTON, LandmarkIndices.SIDE_GONION to LandmarkIndices.LEFT_CHEEKBONE),
    "CervicomentalAngle_deg" to listOf(LandmarkIndices.LOWER_LIP_BOTTOM to LandmarkIndices.SIDE_MENTON, LandmarkIndices.SIDE_MENTON to LandmarkIndices.SIDE_NECK_POINT),
    "NasolabialAngle_deg" to listOf(LandmarkIndices.SIDE_SUBNASALE to LandmarkIndices.SIDE_COLUMELLA_TOP, LandmarkIndices.SIDE_SUBNASALE to LandmarkIndices.UPPER_LIP_TOP),
    "MandibularPlaneTilt_deg" to listOf(LandmarkIndices.SIDE_GONION to LandmarkIndices.SIDE_MENTON),
)

/**
 * Flattens each key's pairs into endpoints and removes duplicates. Example: the maxilla key's
 * three pairs (N,M), (N,S) and (S,M) give the three points N, M and S.
 */
private val METRIC_POINTS = METRIC_LINES.mapValues { (_, pairs) ->
    pairs.flatMap { listOf(it.first, it.second) }.distinct()
}

/**
 * Kept as a set for the membership test ProfileTab runs on every draw.
 */
private val SIDE_METRIC_KEYS = SIDE_METRICS.map { it.key }.toSet()
