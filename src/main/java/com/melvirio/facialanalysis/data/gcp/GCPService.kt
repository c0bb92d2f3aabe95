package com.melvirio.facialanalysis.data.gcp

import android.graphics.Bitmap
import android.util.Base64
import android.util.Log
import com.google.gson.Gson
import java.io.ByteArrayOutputStream
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Stateless singleton in which each public call builds one OkHttp request, executes it blocking
 * inside Dispatchers.IO and maps a non-2xx status or a missing body to GCPServiceError.
 */
object GCPService {
    /**
     * Shared log tag for every Log call in this object.
     */
    private const val TAG = "GCPService"

    // Base URL for Cloud Functions, from the JVM system property gcp.base.url (read on each call)
    private val BASE_URL get() = System.getProperty("gcp.base.url") ?: "https://functions.example"

    // Endpoint URLs
    val STORY_RESULTS_URL get() = "$BASE_URL/ascension-story-results"
    val RATING_URL get() = "$BASE_URL/predict-rating-from-image"
    val COACH_CHAT_URL get() = "$BASE_URL/coach-chat"
    val GENERATE_TITLE_URL get() = "$BASE_URL/generate-chat-title"
    val LIST_GUIDES_URL get() = "$BASE_URL/listGuides"
    val GET_GUIDE_URL get() = "$BASE_URL/getGuideContent"

    // HTTP client with timeouts
    private val defaultClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()

    // Extended timeout client for longer operations
    private val longClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .build()

    // JSON parser with lenient settings
    val json = Json {
        // Unknown response fields are skipped instead of failing decoding, so the server can add
        // fields the response classes do not declare.
        ignoreUnknownKeys = true
        // Lenient mode also accepts relaxed JSON such as unquoted keys or string values.
        isLenient = true
    }

    private val requiredRatingKeys = listOf(
        "CanthalTilt_deg",
        "IPD_mm",
        "FacialThirds_ScorePct",
        "fWHR",
        "CheekboneToJaw_Ratio",
        "Midface_Ratio",
        "SymmetryScore_0to1",
        "PhiltrumLowerChin_Ratio"
    )

    /**
     * Get story results (strengths/weaknesses) from metrics
     */
    suspend fun getStoryResults(metrics: Map<String, Double>): StoryResultsResponse = withContext(Dispatchers.IO) {
        Log.d(TAG, "\uD83D\uDCD6 Fetching story results...")
        // The metrics reach the server Base64-wrapped as {"b64": base64 of {"metrics":{...}}}, not
        // as a plain map, and use longClient's 60-second read and write timeouts.
        val response = postBase64<StoryResultsResponse>(
            url = STORY_RESULTS_URL,
            payload = mapOf("metrics" to metrics),
            client = longClient
        )
        // For example, a response with 3 strengths and 2 weaknesses logs "Strengths: 3,
        // Weaknesses: 2".
        Log.d(TAG, "\u2705 Strengths: ${response.strengths.size}, Weaknesses: ${response.weaknesses.size}")
        return@withContext response
    }

    /**
     * Predict rating from front image
     */
    suspend fun predictRating(
        metrics: Map<String, Double>,  // Not used by API
        frontBitmap: Bitmap? = null,
        bpText: String? = null,  // Not used by API
        createdAtISO8601: String = isoNow()  // Not used by API
    ): GCPRatingResponse = withContext(Dispatchers.IO) {
        Log.d(TAG, "\uD83D\uDCCA Predicting rating...")

        // API expects: {"image_base64": "..."}
        val imageB64 = frontBitmap?.let { bmp ->
            val out = ByteArrayOutputStream()
            // JPEG at quality 80 is encoded with NO_WRAP so the Base64 text has no line breaks,
            // which would be invalid inside the JSON string built below.
            bmp.compress(Bitmap.CompressFormat.JPEG, 80, out)
            Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
        } ?: throw GCPServiceError.RequestFailed("No front image for rating")

        // The body is built by interpolation rather than the serializer. This works because Base64
        // output uses only letters, digits, +, / and =, none of which need JSON escaping.
        val jsonPayload = """{"image_base64":"$imageB64"}"""

        val request = Request.Builder()
            .url(RATING_URL)
            .post(jsonPayload.toRequestBody("application/json".toMediaType()))
            .build()

        // use closes the response even when one of the throws below fires.
        defaultClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                // Reading the error body here consumes it, so its text appears only in the
                // exception message.
                throw GCPServiceError.RequestFailed("HTTP ${response.code}: ${response.body?.string()}")
            }
            val respText = response.body?.string() ?: throw GCPServiceError.InvalidData
            // Any decode failure is logged with its message and replaced by InvalidData, so
            // callers never see the underlying serialization exception.
            try {
                val result = json.decodeFromString<GCPRatingResponse>(respText)
                Log.d(TAG, "\u2705 Rating: ${result.rating}, numeric=${result.rating_numeric}")
                return@withContext result
            } catch (e: Exception) {
                Log.e(TAG, "\u274C Failed to decode rating response: ${e.message}")
                throw GCPServiceError.InvalidData
            }
        }
    }

    /**
     * Send message to AI coach
     * @param message The user's message
     * @param userDataJson User data as JSON string, appended to the message when not blank
     */
    suspend fun sendCoachMessage(message: String, userDataJson: String = ""): String = withContext(Dispatchers.IO) {
        Log.d(TAG, "\uD83D\uDCAC Sending coach message...")

        // Whitespace-only userDataJson counts as absent. For example, message "hi" with data "{}"
        // sends "User Message: hi\n\nUser Data:\n{}".
        val fullMessage = if (userDataJson.isNotBlank()) {
            "User Message: $message\n\nUser Data:\n$userDataJson"
        } else {
            message
        }

        // Unlike predictRating, the serializer escapes quotes and newlines here, so arbitrary user
        // text stays valid JSON.
        val jsonPayload = json.encodeToString(mapOf("message" to fullMessage))
        val request = Request.Builder()
            .url(COACH_CHAT_URL)
            .post(jsonPayload.toRequestBody("application/json".toMediaType()))
            .build()

        // Only the raw text escapes the use block, so the response is closed before decoding. The
        // client is longClient, with a 60-second read timeout.
        val respText = longClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                throw GCPServiceError.RequestFailed("HTTP ${response.code}")
            }
            response.body?.string() ?: throw GCPServiceError.InvalidData
        }
        // Decoding happens outside any try, so a malformed body propagates as a serialization
        // exception rather than GCPServiceError.InvalidData.
        val response = json.decodeFromString<GCPCoachResponse>(respText)
        Log.d(TAG, "\u2705 Coach response received")
        return@withContext response.response
    }

    /**
     * Generate chat title from first message
     */
    suspend fun generateChatTitle(firstMessage: String): String = withContext(Dispatchers.IO) {
        Log.d(TAG, "\uD83C\uDFF7\uFE0F Generating chat title...")

        val jsonPayload = json.encodeToString(mapOf("message" to firstMessage))
        val request = Request.Builder()
            .url(GENERATE_TITLE_URL)
            .post(jsonPayload.toRequestBody("application/json".toMediaType()))
            .build()

        // Uses the 30-second defaultClient, unlike the coach call.
        val respText = defaultClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                throw GCPServiceError.RequestFailed("HTTP ${response.code}")
            }
            response.body?.string() ?: throw GCPServiceError.InvalidData
        }
        // Only the title field is returned. A decode failure propagates unwrapped, as in
        // sendCoachMessage.
        val response = json.decodeFromString<GCPTitleResponse>(respText)
        return@withContext response.title
    }

    /**
     * Get list of guides
     */
    suspend fun listGuides(): List<Guide> = withContext(Dispatchers.IO) {
        Log.d(TAG, "\uD83D\uDCDA Fetching guides...")

        val request = Request.Builder()
            .url(LIST_GUIDES_URL)
            .get()
            .build()

        // A GET with no body. The response must be a top-level JSON array.
        defaultClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                throw GCPServiceError.RequestFailed("HTTP ${response.code}")
            }
            val respText = response.body?.string() ?: throw GCPServiceError.InvalidData
            // An empty array decodes to an empty list, and decode errors propagate unwrapped.
            val result = json.decodeFromString<List<Guide>>(respText)
            Log.d(TAG, "\u2705 Loaded ${result.size} guides")
            return@withContext result
        }
    }

    /**
     * Get guide content by ID
     */
    suspend fun getGuideContent(guideId: String): GuideContentResponse = withContext(Dispatchers.IO) {
        Log.d(TAG, "\uD83D\uDCC4 Fetching guide content: $guideId")

        // The id is appended as a path segment, so guideId "abc" requests
        // ".../getGuideContent/abc".
        val url = "$GET_GUIDE_URL/$guideId"

        val request = Request.Builder()
            .url(url)
            .get()
            .build()

        defaultClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                throw GCPServiceError.RequestFailed("HTTP ${response.code}")
            }
            val respText = response.body?.string() ?: throw GCPServiceError.InvalidData
            // Returns straight from inside use, which still closes the response.
            return@withContext json.decodeFromString<GuideContentResponse>(respText)
        }
    }

    // MARK: - Private Helper Methods

    /** The current time as an ISO-8601 timestamp, e.g. 2025-01-31T12:00:00Z. */
    private fun isoNow(): String = java.time.Instant.now().toString()

    /**
     * POST request whose JSON payload is sent Base64-encoded in a {"b64": ...} wrapper
     */
    private suspend inline fun <reified T : Any> postBase64(
        url: String,
        payload: Any,
        client: OkHttpClient
    ): T {
        // Gson serializes the untyped Any payload by reflection, since the kotlinx serializer
        // needs a static type. For example, mapOf("metrics" to mapOf("IPD_mm" to 63.0)) becomes
        // {"metrics":{"IPD_mm":63.0}}.
        val jsonString = Gson().toJson(payload)
        val data = jsonString.toByteArray(Charsets.UTF_8)
        // UTF-8 bytes are Base64-encoded without line wrapping, so the wrapper value is a single
        // line.
        val b64 = Base64.encodeToString(data, Base64.NO_WRAP)
        val wrapper = mapOf("b64" to b64)

        // The wrapper is a Map<String, String>, which kotlinx can serialize with a statically
        // known serializer.
        val wrapperJson = json.encodeToString(wrapper)

        val request = Request.Builder()
            .url(url)
            .post(wrapperJson.toRequestBody("application/json".toMediaType()))
            .build()

        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                // As in predictRating, the error body is read once into the exception message.
                throw GCPServiceError.RequestFailed("HTTP ${response.code}: ${response.body?.string()}")
            }
            val responseBody = response.body?.string() ?: throw GCPServiceError.InvalidData
            try {
                // Because the function is inline with reified T, each call site decodes into its
                // own concrete response type.
                return json.decodeFromString<T>(responseBody)
            } catch (e: Exception) {
                // The full exception is logged with the URL before being replaced by InvalidData.
                Log.e(TAG, "\u274C Failed to decode response from $url", e)
                throw GCPServiceError.InvalidData
            }
        }
    }

}
