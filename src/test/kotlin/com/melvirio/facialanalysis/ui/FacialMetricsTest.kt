/*
 * Tests facial measurement at two levels: the whole FacialMetricsScreen fed drawn bitmaps through
 * ScanDataHolder, and FacialMetricsCalculator fed hand-placed landmarks. The screen tests store
 * both bitmaps in the holder. openMetrics then shows the screen alone in MainActivity and records
 * in handedOn the map passed to onGenerateResults. The calculator tests build 478-point lists with
 * face, where only the listed indexes move, and compare the results with values worked out from
 * those points. A last test checks that the landmarker services come back null when the model
 * asset cannot be found.
 */
package com.melvirio.facialanalysis.ui

import android.content.Context
import android.content.ContextWrapper
import android.content.res.AssetManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.melvirio.facialanalysis.MainActivity
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark
import com.melvirio.facialanalysis.data.mediapipe.FaceLandmarkerService
import com.melvirio.facialanalysis.data.mediapipe.FacialMetricsCalculator
import com.melvirio.facialanalysis.data.mediapipe.ProfileType
import com.melvirio.facialanalysis.data.models.ScanDataHolder
import com.melvirio.facialanalysis.ui.screens.scan.FacialMetricsScreen
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h2000dp")
class FacialMetricsTest {
    @get:Rule val rule = createEmptyComposeRule()

    private val context get() = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Null until GENERATE RESULTS is tapped; after that, the metrics map the screen handed on.
     */
    private var handedOn: Map<String, Double>? = null

    @Before fun setUp() {
        // ScanDataHolder is a shared object, so bitmaps from another test are cleared before and
        // after each one.
        ScanDataHolder.clear()
        context.getSharedPreferences("ascension_prefs", Context.MODE_PRIVATE).edit()
            .putBoolean("has_completed_onboarding", true).commit()
    }

    @After fun tearDown() = ScanDataHolder.clear()

    private fun count(text: String) = rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().size

    /** A skin-coloured head on a plain light background: an oval seen from the front, or with a nose to the right. */
    private fun photo(side: Boolean) = Bitmap.createBitmap(800, 1000, Bitmap.Config.ARGB_8888).apply {
        val canvas = Canvas(this)
        canvas.drawColor(0xFFE8E8E8.toInt())
        val skin = Paint().apply { color = 0xFFC68642.toInt(); isAntiAlias = true }
        val dark = Paint().apply { color = 0xFF3A2A20.toInt(); isAntiAlias = true }
        // Front view: two eye dots and a mouth bar inside the oval.
        if (!side) {
            canvas.drawOval(160f, 170f, 640f, 830f, skin)
            canvas.drawCircle(310f, 440f, 22f, dark)
            canvas.drawCircle(490f, 440f, 22f, dark)
            canvas.drawRect(340f, 640f, 460f, 655f, dark)
        } else {
            // Side view: a narrower oval shifted left, a triangular nose past its right edge and a
            // single eye.
            canvas.drawOval(130f, 200f, 530f, 800f, skin)
            canvas.drawPath(Path().apply { moveTo(510f, 460f); lineTo(590f, 560f); lineTo(510f, 570f); close() }, skin)
            canvas.drawCircle(450f, 440f, 18f, dark)
        }
    }

    /** The facial metrics screen with the photos held in ScanDataHolder, as AppNavigation opens it. */
    private fun openMetrics() {
        ActivityScenario.launch(MainActivity::class.java).onActivity { activity ->
            activity.setContent {
                MaterialTheme {
                    // Each !! throws unless the test stored both bitmaps before calling
                    // openMetrics.
                    FacialMetricsScreen(ScanDataHolder.frontBitmap!!, ScanDataHolder.sideBitmap!!,
                        onGenerateResults = { handedOn = it }, onBack = {})
                }
            }
        }
        rule.waitUntil(20_000) { count("GENERATE RESULTS") > 0 }
    }

    @Test fun facePhotosGiveNineFrontAndFiveSideMetricsAndHandThemOn() {
        ScanDataHolder.frontBitmap = photo(side = false)
        ScanDataHolder.sideBitmap = photo(side = true)
        openMetrics()

        // Nine front cards each carry an "Ideal:" line, and no card shows the dash used for a
        // metric without a value.
        assertEquals(9, count("Ideal:"))
        assertEquals(0, rule.onAllNodesWithText("—").fetchSemanticsNodes().size)
        rule.onNodeWithText("GENERATE RESULTS").performClick()
        val metrics = handedOn!!
        // Fourteen keys: the nine front metrics plus the five side ones, all in one map.
        assertEquals(setOf("CanthalTilt_deg", "IPD_mm", "FacialThirds_ScorePct", "fWHR", "CheekboneToJaw_Ratio",
            "Midface_Ratio", "SymmetryScore_0to1", "PhiltrumLowerChin_Ratio", "EyeFissureWidth_Ratio",
            "MaxillaProjection_pctFH", "GonialAngle_deg", "CervicomentalAngle_deg", "NasolabialAngle_deg",
            "MandibularPlaneTilt_deg"), metrics.keys)
        assertTrue(metrics.values.all { it.isFinite() })
        rule.onNodeWithText("%.1f°".format(metrics["CanthalTilt_deg"])).assertExists()

        // The side tab lists five cards, and the wait ends once the maxilla card has been
        // composed.
        rule.onNodeWithText("SIDE (5)").performClick()
        rule.waitUntil(5_000) { count("Maxilla Projection") > 0 }
        assertEquals(5, count("Ideal:"))
        assertEquals(0, rule.onAllNodesWithText("—").fetchSemanticsNodes().size)
        rule.onNodeWithText("%.1f°".format(metrics["GonialAngle_deg"])).assertExists()
    }

    /** 478 landmarks at the centre but for [points], mirrored left to right when [mirror]. */
    private fun face(points: Map<Int, Pair<Float, Float>>, mirror: Boolean = false) = List(478) { i ->
        val (x, y) = points[i] ?: (.5f to .5f)
        NormalizedLandmark.create(if (mirror) 1f - x else x, y, 0f)
    }

    @Test fun sideMetricsAreTheSameFacingRightOrLeft() {
        // Gonion, menton, nasion, glabella, a neck point below and behind the menton, subnasale,
        // columella top and upper lip, facing right
        val profile = mapOf(172 to (.40f to .90f), 152 to (.80f to .97f), 168 to (.84f to .40f), 9 to (.86f to .36f),
            199 to (.72f to .995f), 2 to (.91f to .62f), 4 to (.99f to .595f), 13 to (.905f to .70f))
        // The frame is 600 by 800 pixels, so horizontal and vertical normalized distances scale
        // differently.
        val right = FacialMetricsCalculator.calculateMetrics(face(profile), 600, 800, ProfileType.SIDE)
        val left = FacialMetricsCalculator.calculateMetrics(face(profile, mirror = true), 600, 800, ProfileType.SIDE)

        assertEquals(5, right.size)
        // Each of the five values must match its mirrored counterpart within 1e-3, so facing left
        // or right gives the same result.
        for ((key, value) in right) assertEquals(key, value, left.getValue(key), 1e-3)
        // Gonion to menton is 240 px across and 56 px down, and atan(56 / 240) ≈ 13.1°. In
        // normalized units it would be about 9.9°.
        assertEquals(13.1, right.getValue("MandibularPlaneTilt_deg"), 0.1)
        // At the menton, the rays to the gonion (-240, -56) and to the neck point (-48, 20) lie at
        // about 193.1° and 157.4°, which leaves ≈ 35.7° between them.
        assertEquals(35.7, right.getValue("CervicomentalAngle_deg"), 0.1)
    }

    @Test fun ipdKeepsToTheIrisScaleAndThePhiltrumEndsAtTheUpperLip() {
        // Upper lids, the iris sides of both eyes, subnasale, upper lip, lower lip bottom and chin
        val front = face(mapOf(159 to (.31f to .40f), 386 to (.69f to .40f), 469 to (.345f to .42f), 471 to (.275f to .42f),
            474 to (.725f to .42f), 476 to (.655f to .42f), 2 to (.5f to .66f), 0 to (.5f to .72f), 17 to (.5f to .80f), 152 to (.5f to .94f)))
        val small = FacialMetricsCalculator.calculateMetrics(front, 600, 800)
        val large = FacialMetricsCalculator.calculateMetrics(front, 1200, 1600)

        // The eye centres and the lids are .69 - .31 = .38 apart, and each iris spans .07, so 11.7
        // × .38 / .07 ≈ 63.51.
        assertEquals(11.7 * .38 / .07, small.getValue("IPD_mm"), 0.01)
        // Doubling both image sides changes nothing, since the IPD comes from a ratio of
        // horizontal distances.
        assertEquals(small.getValue("IPD_mm"), large.getValue("IPD_mm"), 1e-6)
        // Subnasale .66 to upper lip .72 is .06, and lower lip .80 to chin .94 is .14, giving .06
        // / .14 ≈ 0.4286.
        assertEquals(.06 / .14, small.getValue("PhiltrumLowerChin_Ratio"), 1e-4)
    }

    @Test fun plainImagesGiveNoMetricsButTheScreenOpens() {
        // A uniform grey image with no face to detect, used as both the front and the side photo.
        val plain = Bitmap.createBitmap(400, 500, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF808080.toInt()) }
        ScanDataHolder.frontBitmap = plain
        ScanDataHolder.sideBitmap = plain
        openMetrics()

        // All nine front cards show the dash. The button still calls back, with an empty map
        // rather than no call at all.
        assertEquals(9, rule.onAllNodesWithText("—").fetchSemanticsNodes().size)
        rule.onNodeWithText("GENERATE RESULTS").performClick()
        assertEquals(emptyMap<String, Double>(), handedOn)
    }

    @Test fun servicesAreNullWithoutTheModelAsset() {
        val noModel = object : ContextWrapper(context) {
            // An empty AssetManager, so the model file cannot be found through this context.
            override fun getAssets() = AssetManager()
        }
        // Both factory methods return null instead of throwing when the asset is missing. The real
        // context does find it.
        assertNull(FaceLandmarkerService.createStillImageService(noModel))
        assertNull(FaceLandmarkerService.createVideoModeService(noModel))
        assertNotNull(FaceLandmarkerService.createStillImageService(context))
    }
}
