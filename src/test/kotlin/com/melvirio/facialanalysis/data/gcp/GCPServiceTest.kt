/*
 * Calls GCPService's suspend functions against the HTTP server named by the gcp.base.url system
 * property and checks story splitting, rating, coach replies, chat titles, guide listing and error
 * mapping. Each body runs in runBlocking<Unit> so the test method returns Unit even when its last
 * expression, such as assertThrows, yields a value.
 */
package com.melvirio.facialanalysis.data.gcp

import android.graphics.Bitmap
import android.graphics.Color
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.decodeFromString
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** GCPService against the stand-in backend stubs/gcp_server.py at -Dgcp.base.url. */
@RunWith(AndroidJUnit4::class)
class GCPServiceTest {
    /**
     * !! makes each test fail at construction if the property is unset; the value only builds the
     * expected guide URL.
     */
    private val base = System.getProperty("gcp.base.url")!!

    @Test fun storyResultsSplitMetricsIntoStrengthsAndWeaknesses() = runBlocking<Unit> {
        val story = GCPService.getStoryResults(mapOf("SymmetryScore_0to1" to 0.95, "GonialAngle_deg" to 140.0, "fWHR" to 1.75))
        assertEquals(listOf("Your symmetry (0.95) is in the ideal range 0.9-1"), story.strengths.map { it.text })
        // Ordered by distance from the ideal range: gonial angle 10 over 115-130, fWHR 0.05 under 1.8-2.2
        assertEquals(listOf(66.7, 12.5), story.weaknesses.map { it.percentage })
        // The percentages match distance over range width, 10 / 15 ≈ 66.7 and 0.05 / 0.4 = 12.5,
        // with the larger marked medium and the smaller low.
        assertEquals(listOf("medium", "low"), story.weaknesses.map { it.severity })
    }

    @Test fun ratingIsDerivedFromTheJpegSent() = runBlocking<Unit> {
        val bitmap = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(200, 150, 120)) }
        val jpeg = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 80, it) }.toByteArray()
        // The first four digest bytes read as an unsigned big-endian number and divided by 2^32
        // give a fraction in [0, 1), mapped to 1.5 up to just under 7.0; for example 0.5 gives
        // 4.25, which is not under 4.0 but under 4.76, so MTN, and 6.0 or more is CHAD.
        val x = MessageDigest.getInstance("SHA-256").digest(jpeg).take(4)
            .fold(0L) { acc, b -> acc * 256 + (b.toInt() and 0xFF) } / 4294967296.0
        val expected = 1.5 + 5.5 * x
        val tier = listOf(3.0 to "SUB5", 4.0 to "LTN", 4.76 to "MTN", 5.5 to "HTN", 6.0 to "CL")
            .firstOrNull { expected < it.first }?.second ?: "CHAD"

        // Passes only if predictRating sends the same JPEG bytes (quality 80) this test encoded,
        // since the expected rating comes from them.
        val result = GCPService.predictRating(emptyMap(), bitmap)
        assertEquals(expected, result.rating_numeric, 0.01)
        assertEquals(tier, result.rating)
        assertEquals(1.0, result.probabilities!!.sum(), 0.01)
        // The inner runBlocking is needed because assertThrows takes a plain, non-suspending
        // lambda.
        assertThrows(GCPServiceError.RequestFailed::class.java) { runBlocking { GCPService.predictRating(emptyMap()) } }
    }

    @Test fun coachAnswersAboutTheMetricAskedOrAsksForAScan() = runBlocking<Unit> {
        val scan = """{"rating":"MTN","percentile":50,"metrics":{"SymmetryScore_0to1":0.95,"GonialAngle_deg":140.0}}"""
        assertEquals("Your gonial angle is 140.00, above the ideal range 115-130.",
            GCPService.sendCoachMessage("What about my gonial angle?", scan))
        // Without scan JSON the coach asks for a scan instead of answering.
        assertTrue(GCPService.sendCoachMessage("What about my gonial angle?").startsWith("I don't have a scan from you yet"))
    }

    @Test fun chatTitleIsTheMessagesFirstWords() = runBlocking<Unit> {
        // The expected title is the first five words with the first letter capitalised.
        assertEquals("How can I improve my", GCPService.generateChatTitle("how can I improve my jawline, quickly?"))
    }

    @Test fun guidesComeFromTheDataFileAndContentPointsBackAtTheServer() = runBlocking<Unit> {
        val expected = GCPService.json.decodeFromString<List<Guide>>(File("stubs/guides/guides.json").readText())
        val guides = GCPService.listGuides()
        // The listing must follow ascending rank from the data file, which is read relative to the
        // working directory.
        assertEquals(expected.sortedBy { it.rank }.map { it.id to it.category }, guides.map { it.id to it.category })
        val content = GCPService.getGuideContent(guides[0].id)
        assertEquals("$base/guides/${guides[0].id}.md", content.markdownUrl)
    }

    @Test fun failingBackendEndsInRequestFailed() {
        val error = assertThrows(GCPServiceError.RequestFailed::class.java) { runBlocking { GCPService.getGuideContent("no-such-guide") } }
        // A 404 from the server must surface as RequestFailed carrying the status in its message.
        assertEquals("HTTP 404", error.message)
    }
}
