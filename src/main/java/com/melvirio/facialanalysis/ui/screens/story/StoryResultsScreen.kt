/*
 * Shows a scan's results as a four-page horizontal pager whose pages are lazy lists: overview,
 * analysis, metrics and protocol. When the screen enters the composition, one coroutine asks
 * GCPService for a rating if the rating is "PENDING" and a front photo exists, then fetches the
 * story results. It writes the shared rating state, the score and either the story or an error
 * message, and the pages and the remembered FacialAnalysis read these. A second effect waits for
 * the story and, outside history views, inserts one ScanHistory row. The NEXT, FINISH and CLOSE
 * buttons are chosen by comparing the page index with totalPages - 1.
 */
package com.melvirio.facialanalysis.ui.screens.story

import android.graphics.Bitmap
import android.util.Log
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.gson.Gson
import com.melvirio.facialanalysis.data.database.AppDatabase
import com.melvirio.facialanalysis.data.database.ScanHistory
import com.melvirio.facialanalysis.data.gcp.GCPService
import com.melvirio.facialanalysis.data.gcp.StoryResultsResponse
import com.melvirio.facialanalysis.data.models.FacialAnalysis
import com.melvirio.facialanalysis.ui.components.CustomProgressBar
import com.melvirio.facialanalysis.ui.components.GradientButton
import com.melvirio.facialanalysis.ui.screens.scan.FRONT_METRICS
import com.melvirio.facialanalysis.ui.screens.scan.SIDE_METRICS
import com.melvirio.facialanalysis.ui.theme.AscensionRed
import com.melvirio.facialanalysis.ui.theme.ascensionBackground
import com.melvirio.facialanalysis.ui.theme.ascensionTextPrimary
import com.melvirio.facialanalysis.ui.theme.ascensionTextSecondary
import com.melvirio.facialanalysis.ui.theme.goldBorder
import com.melvirio.facialanalysis.ui.theme.goldLight
import com.melvirio.facialanalysis.ui.theme.goldMid
import com.melvirio.facialanalysis.ui.theme.instrumentSerif
import java.io.ByteArrayOutputStream
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

/**
 * Four-page report of a scan: overview, analysis, metrics and protocol. A "PENDING" rating with a
 * front photo is rated by the backend first. A finished scan that is not a history view is saved
 * once to the scan history.
 */
@Composable
fun StoryResultsScreen(
    onComplete: () -> Unit,
    rating: String,
    ratingScore: Double,
    metrics: Map<String, Double>,
    frontBitmap: Bitmap?,
    sideBitmap: Bitmap? = null,
    showTryAgain: Boolean = false,
    isHistoryView: Boolean = false
) {
    // Kept so the save effect below can open AppDatabase.
    val context = LocalContext.current
    // Coroutines launched from the onNext lambdas belong to this composition, so they are
    // cancelled when the screen leaves it.
    val scope = rememberCoroutineScope()
    val totalPages = 4
    // Four pages give indices 0 to 3. The pager's `when` handles index 3 and anything else in its
    // `else` branch.
    val pagerState = rememberPagerState { totalPages }

    // This is a state object rather than a plain String, so page 1 reads the backend rating when
    // it arrives. With no key, later changes to the rating parameter are ignored.
    val ratingState = remember { mutableStateOf(rating) }
    // Also remembered without a key: only the backend result can replace the initial ratingScore.
    var score by remember { mutableDoubleStateOf(ratingScore) }
    // Null means still loading. Page 2 shows a spinner while this is null and no error is set.
    var story by remember { mutableStateOf<StoryResultsResponse?>(null) }
    var storyError by remember { mutableStateOf<String?>(null) }
    // Potential (one tier up) and percentile of the shown score.
    val analysis = remember(score) {
        // Recomputed only when score changes. roundToInt rounds ties up, so 6.5 gives 7 and 6.4
        // gives 6.
        FacialAnalysis(ratingNumeric = score.roundToInt()).apply { calculatePotential() }
    }

    // Keyed on Unit, so this runs once each time the screen enters the composition.
    LaunchedEffect(Unit) {
        try {
            // A "PENDING" rating with no front photo stays "PENDING" and keeps the initial score.
            if (rating == "PENDING" && frontBitmap != null) {
                val result = GCPService.predictRating(metrics, frontBitmap)
                // Writing score below also rebuilds analysis, because analysis is keyed on score.
                ratingState.value = result.rating
                score = result.rating_numeric
            }
            // This fetch always runs, but only after a successful prediction. If predictRating
            // throws, story stays null.
            story = GCPService.getStoryResults(metrics)
        } catch (e: Exception) {
            // Only the message is logged. The exception is not rethrown.
            Log.e("StoryResults", "Loading results failed: ${e.message}")
            // Page 2 shows this text. Because story stays null after a failure, the save effect
            // never inserts a row.
            storyError = e.message ?: "Could not load your results"
        }
    }

    // Runs once the results are in; the rating was set before them, so this composition has it.
    LaunchedEffect(story) {
        // Until the fetch succeeds, each run of this effect stops here.
        val results = story ?: return@LaunchedEffect
        // A history view never writes a row.
        if (isHistoryView) return@LaunchedEffect
        // JPEG at quality 80. A missing front photo stores null image data.
        val jpeg = frontBitmap?.let { bmp ->
            ByteArrayOutputStream().also { bmp.compress(Bitmap.CompressFormat.JPEG, 80, it) }.toByteArray()
        }
        // story is assigned at most once by the effect above, so one row is inserted each time
        // this screen enters the composition with a successful fetch.
        val id = AppDatabase.getDatabase(context).scanHistoryDao().insertScan(
            ScanHistory(
                gcpRating = ratingState.value,
                numericRating = score,
                percentile = analysis.getPercentile(),
                metricsJSON = Gson().toJson(metrics),
                strengths = Gson().toJson(results.strengths),
                weaknesses = Gson().toJson(results.weaknesses),
                frontImageData = jpeg
            )
        )
        // The id is the value insertScan returns.
        Log.d("StoryResults", "Saved scan $id")
    }

    // The background fills the whole screen behind every page.
    Box(modifier = Modifier.fillMaxSize().background(ascensionBackground)) {
        // The page lambda builds only the page for the index it receives.
        HorizontalPager(state = pagerState, modifier = Modifier.fillMaxSize()) { page ->
            when (page) {
                // If analysis has no potentialNumeric, the potential card falls back to the
                // current score. Each onNext captures its own page index, so it always scrolls to
                // that index + 1.
                0 -> ReportPage1Overview(
                    page, totalPages, isHistoryView, onComplete, frontBitmap, ratingState,
                    analysis.potentialNumeric?.toDouble() ?: score, score, analysis.getPercentile(),
                    onNext = { scope.launch { NextPageScroll(pagerState, page).run() } }
                )
                // Page 2 chooses between error, spinner and list from these two values.
                1 -> ReportPage2Analysis(
                    page, totalPages, isHistoryView, onComplete, story, storyError,
                    onNext = { scope.launch { NextPageScroll(pagerState, page).run() } }
                )
                // The raw metrics map is passed, and page 3 looks up the keys it needs.
                2 -> ReportPage3Metrics(
                    page, totalPages, isHistoryView, onComplete, metrics,
                    onNext = { scope.launch { NextPageScroll(pagerState, page).run() } }
                )
                else -> ReportPage4Protocol(page, totalPages, isHistoryView, onComplete)
            }
        }
    }
}

/**
 * Shared by all four page lists, so their edges line up.
 */
private val reportPadding = PaddingValues(horizontal = 20.dp, vertical = 48.dp)

/**
 * Page 1 keeps its own animation state, reset whenever this page's composition is rebuilt.
 */
@Composable
private fun ReportPage1Overview(
    page: Int,
    totalPages: Int,
    isHistoryView: Boolean,
    onComplete: () -> Unit,
    frontBitmap: Bitmap?,
    ratingState: MutableState<String>,
    potentialPsl: Double,
    pslScore: Double,
    percentile: Int,
    onNext: () -> Unit
) {
    // These are handed over as state objects, so item lambdas read the latest values while the
    // effect below writes them.
    val showContent = remember { mutableStateOf(false) }
    val ratingProgress = remember { mutableFloatStateOf(0f) }
    val showPercentile = remember { mutableStateOf(false) }
    val animPercentile = remember { mutableIntStateOf(0) }
    val showNav = remember { mutableStateOf(false) }

    // Reveals the sections in turn; a score that arrives later reruns the counts.
    LaunchedEffect(pslScore, percentile) {
        // The content is revealed immediately, before the counts start.
        showContent.value = true
        // The bar's fraction is pslScore / 10. For example, 6.0 fills 0.6 of the bar over 1000ms.
        // animate suspends until it finishes, so the steps run strictly in order.
        animate(0f, (pslScore / 10).toFloat(), animationSpec = tween(1000)) { v, _ -> ratingProgress.floatValue = v }
        // The percentile is revealed only after the rating count ends.
        showPercentile.value = true
        // toInt truncates, so 29.9 shows as 29. The animation ends on the target, so the final
        // value equals percentile. A new key cancels the effect and restarts both counts from 0.
        animate(0f, percentile.toFloat(), animationSpec = tween(1200)) { v, _ -> animPercentile.intValue = v.toInt() }
        // Navigation appears last, about 2.2s after the effect starts.
        showNav.value = true
    }

    // A new content object is built on every recomposition, capturing the current plain values.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = reportPadding,
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(16.dp),
        content = ReportPage1OverviewListContent(
            page, totalPages, isHistoryView, onComplete, showContent, frontBitmap, ratingState,
            "YOUR RATING", ratingProgress, showPercentile, animPercentile, potentialPsl, pslScore,
            showNav, onNext
        )
    )
}

/** Page 1 list: rating, photo, percentile, navigation and page dots. */
internal fun reportPage1OverviewItems(
    currentPage: Int,
    totalPages: Int,
    isHistoryView: Boolean,
    onComplete: () -> Unit,
    showContent: MutableState<Boolean>,
    frontBitmap: Bitmap?,
    ratingState: MutableState<String>,
    title: String,
    progress: MutableFloatState,
    showPercentile: MutableState<Boolean>,
    animPercentile: MutableIntState,
    potentialPsl: Double,
    pslScore: Double,
    showNav: MutableState<Boolean>,
    onNext: () -> Unit,
    scope: LazyListScope
) {
    // The rating text and the bar read their state inside the item, so backend results and
    // animation frames update them in place.
    scope.item {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(title, style = MaterialTheme.typography.labelSmall.copy(letterSpacing = 2.sp), color = goldMid)
            Text(
                ratingState.value.uppercase(),
                fontFamily = instrumentSerif,
                fontSize = 48.sp,
                color = goldLight
            )
            CustomProgressBar(progress.floatValue, Modifier.fillMaxWidth())
        }
    }
    // Each remaining item builds a content object from its arguments and invokes it with the
    // item's scope.
    scope.item { ReportPage1OverviewItemFade(showContent)(this) }
    scope.item { ReportPage1OverviewItemFrontBitmap(showContent, frontBitmap)(this) }
    scope.item { PercentileItemContent(showPercentile, animPercentile, potentialPsl, pslScore)(this) }
    scope.item { NavAnimatedItem(showNav, currentPage, totalPages, onNext, onComplete)(this) }
    scope.item { ReportPage1OverviewItemPageDots(currentPage, totalPages, isHistoryView, onComplete)(this) }
}

/**
 * Page 2: an error, a loading spinner, or the strengths and weaknesses lists.
 */
@Composable
private fun ReportPage2Analysis(
    page: Int,
    totalPages: Int,
    isHistoryView: Boolean,
    onComplete: () -> Unit,
    story: StoryResultsResponse?,
    error: String?,
    onNext: () -> Unit
) {
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = reportPadding,
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // The error is checked first. The loader sets the error only in its failure path, where
        // story is still null.
        when {
            // The header and the message share one item.
            error != null -> item {
                ReportSectionHeader("ANALYSIS UNAVAILABLE", "Something went wrong")
                Text(error, color = AscensionRed, style = MaterialTheme.typography.bodyMedium)
            }
            story == null -> item {
                Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = goldMid)
                }
            }
            else -> {
                val strengths = story.strengths
                val weaknesses = story.weaknesses
                item { with(StrengthsHeaderItem) { Content() } }
                // Keys are "strength0", "strength1" and so on. They are unique within the list,
                // and the prefix keeps them apart from the weakness keys.
                items(
                    strengths.size,
                    StrengthItemKey({ i, _ -> "strength$i" }, strengths),
                    StrengthItemContentType(strengths)
                ) { StrengthItemContent(strengths)(this, it) }
                // Separates the two lists.
                item { with(SectionGapItem) { Content() } }
                item { with(WeaknessesHeaderItem) { Content() } }
                items(
                    weaknesses.size,
                    WeaknessItemKey({ i, _ -> "weakness$i" }, weaknesses),
                    WeaknessItemContentType(weaknesses)
                ) { WeaknessItemContent(weaknesses)(this, it) }
            }
        }
        // Navigation and dots are added in all three states, so the report can be passed through
        // while loading or after an error.
        item { PageNavItemContent(page, totalPages, onNext, onComplete)(this) }
        item { AnalysisDotsItemContent(page, totalPages, isHistoryView, onComplete)(this) }
    }
}

/**
 * Page 3: the front and side metric rows, each under its own header.
 */
@Composable
private fun ReportPage3Metrics(
    page: Int,
    totalPages: Int,
    isHistoryView: Boolean,
    onComplete: () -> Unit,
    metrics: Map<String, Double>,
    onNext: () -> Unit
) {
    // The front and side metrics of the facial metrics screen, by display name.
    val front = FRONT_METRICS.map { it.displayName to metrics[it.key] }
    // A key absent from metrics pairs its display name with null.
    val side = SIDE_METRICS.map { it.displayName to metrics[it.key] }
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = reportPadding,
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // Front rows use keys "front0" and up, and side rows use "side0" and up, so the two groups
        // never collide.
        item { with(FrontProfileHeaderItem) { Content() } }
        items(
            front.size,
            ReportPage3MetricsKey({ i, _ -> "front$i" }, front),
            ReportPage3MetricsContentType(front)
        ) { ReportPage3MetricsRow(front).invoke(this, it) }
        // Inline header for the second group.
        item { ReportSectionHeader("SIDE PROFILE", "Profile geometry") }
        items(
            side.size,
            ReportPage3MetricsKey({ i, _ -> "side$i" }, side),
            ReportPage3MetricsContentType(side)
        ) { ReportPage3MetricsRow(side).invoke(this, it) }
        // Navigation comes after both groups.
        item { ReportPage3MetricsPageNav(page, totalPages, onNext, onComplete).invoke(this) }
        item { MetricsDotsItemContent(page, totalPages, isHistoryView, onComplete)(this) }
    }
}

/**
 * The last page has no onNext, and its dots row carries the closing button.
 */
@Composable
private fun ReportPage4Protocol(
    page: Int,
    totalPages: Int,
    isHistoryView: Boolean,
    onComplete: () -> Unit
) {
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = reportPadding,
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // Page 4 has a header, a timeline card and the dots with the finish button.
        item { ReportSectionHeader("YOUR PROTOCOL", "The path forward") }
        item { with(TimelineCardItem) { Content() } }
        item { ReportPage4ProtocolPageDots(page, totalPages, isHistoryView, onComplete).invoke(this) }
    }
}

/** Page dots; the last page also carries the button that ends the report. */
@Composable
internal fun PageDotsRow(currentPage: Int, totalPages: Int, isHistoryView: Boolean, onComplete: () -> Unit) {
    // Dots sit above the optional button, 16dp apart.
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // The current dot is 8dp gold and the others are 6dp and faint. For example, on page
            // index 1 of 4 the sizes are 6, 8, 6, 6.
            repeat(totalPages) { i ->
                Box(
                    Modifier.size(if (i == currentPage) 8.dp else 6.dp)
                        .background(if (i == currentPage) goldMid else goldBorder.copy(0.4f), CircleShape)
                )
            }
        }
        // Only index 3 of 4 shows the button. A history view labels it CLOSE, otherwise FINISH.
        if (currentPage == totalPages - 1) {
            GradientButton(if (isHistoryView) "CLOSE" else "FINISH", onComplete)
        }
    }
}

/** NEXT on every page but the last, which finishes the report. */
@Composable
internal fun PageNavRow(currentPage: Int, totalPages: Int, onNext: () -> Unit, onComplete: () -> Unit) {
    // Indices 0 to 2 get NEXT and index 3 gets FINISH. This row does not check isHistoryView.
    if (currentPage < totalPages - 1) {
        GradientButton("NEXT", onNext)
    } else {
        GradientButton("FINISH", onComplete)
    }
}

@Composable
internal fun ReportSectionHeader(title: String, subtitle: String) {
    // A small gold label above a larger serif subtitle.
    Column(Modifier.fillMaxWidth().padding(top = 8.dp)) {
        Text(title, style = MaterialTheme.typography.labelSmall.copy(letterSpacing = 2.sp), color = goldMid)
        Text(subtitle, fontFamily = instrumentSerif, fontSize = 26.sp, color = ascensionTextPrimary)
    }
}

@Composable
private fun ReportCardRow(text: String, detail: String?, score: Double) {
    // The text column takes all width left over, so the score stays at the right edge.
    Row(
        Modifier.fillMaxWidth()
            .border(1.dp, goldBorder.copy(0.5f), RoundedCornerShape(12.dp))
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Column(Modifier.weight(1f)) {
            Text(text, color = ascensionTextPrimary, style = MaterialTheme.typography.bodyMedium)
            // The second line is added only when a detail is given.
            if (detail != null) {
                Text(detail, color = ascensionTextSecondary, style = MaterialTheme.typography.labelSmall)
            }
        }
        // One decimal in the default locale, for example 6.04 shows as "6.0".
        Text(String.format("%.1f", score), color = goldLight, style = MaterialTheme.typography.titleMedium)
    }
}

/**
 * Strength rows have no detail line.
 */
@Composable
internal fun ReportStrengthRow(text: String, score: Double) = ReportCardRow(text, null, score)

/**
 * The severity is shown uppercased as the detail line.
 */
@Composable
internal fun ReportWeaknessRow(text: String, severity: String, score: Double) =
    ReportCardRow(text, severity.uppercase(), score)

/**
 * Metric rows reuse the card layout with no detail line.
 */
@Composable
internal fun MetricReportRow(label: String, value: Double) = ReportCardRow(label, null, value)

/** Current PSL beside the potential one tier up. */
@Composable
internal fun PslPercentileContent(potentialPsl: Double, pslScore: Double) {
    // PSL comes first, then the potential, evenly spaced across the row.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
        listOf("PSL" to pslScore, "POTENTIAL" to potentialPsl).forEach { (label, value) ->
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(label, style = MaterialTheme.typography.labelSmall.copy(letterSpacing = 2.sp), color = goldMid)
                // One decimal, so a potential of 4.375 shows as "4.4".
                Text(String.format("%.1f", value), fontFamily = instrumentSerif, fontSize = 36.sp, color = goldLight)
            }
        }
    }
}

@Composable
internal fun PercentileBarContent(animPercentile: MutableIntState) {
    Column(Modifier.fillMaxWidth().padding(top = 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Reads the animated integer, so the label counts up with it.
        Text(
            "PERCENTILE ${animPercentile.intValue}",
            style = MaterialTheme.typography.labelSmall.copy(letterSpacing = 2.sp),
            color = ascensionTextSecondary
        )
        // The bar's fraction is percentile / 100, for example 30 fills 0.3 of the bar.
        CustomProgressBar(animPercentile.intValue / 100f, Modifier.fillMaxWidth())
    }
}
