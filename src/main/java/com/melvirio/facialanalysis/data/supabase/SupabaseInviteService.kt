package com.melvirio.facialanalysis.data.supabase

import android.util.Log
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

@Serializable
private data class InviteCodeRequest(val code: String)

@Serializable
private data class InviteCodeCount(val code: String, val count: Int)

/**
 * Invite-code backend: registers the user's code, redeems a friend's code and reads how many
 * friends redeemed a code.
 */
class SupabaseInviteService {
    private companion object {
        const val TAG = "SupabaseInviteService"

        // Base URL of the invite backend, from the JVM system property supabase.url (read on each call)
        val BASE_URL get() = System.getProperty("supabase.url") ?: "https://invites.example"

        val client = OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build()

        val json = Json { ignoreUnknownKeys = true }
    }

    /**
     * Makes the code known to the backend so friends can redeem it. False on a failure.
     */
    suspend fun registerCode(code: String): Boolean = post("register", code) != null

    /**
     * True when the code exists and its count went up by one; false for an unknown code or a failure.
     */
    suspend fun redeemFriendCode(code: String): Boolean = post("redeem", code) != null

    /**
     * How many friends redeemed the code; null when the code is unknown. Other failures throw.
     */
    suspend fun fetchSharedCount(code: String): Int? = withContext(Dispatchers.IO) {
        val url = "$BASE_URL/count".toHttpUrl().newBuilder().addQueryParameter("code", code).build()
        client.newCall(Request.Builder().url(url).build()).execute().use { response ->
            if (response.code == 404) return@withContext null
            if (!response.isSuccessful) throw IllegalStateException("HTTP ${response.code}")
            json.decodeFromString(InviteCodeCount.serializer(), response.body!!.string()).count
        }
    }

    private suspend fun post(path: String, code: String): InviteCodeCount? = withContext(Dispatchers.IO) {
        try {
            val body = json.encodeToString(InviteCodeRequest.serializer(), InviteCodeRequest(code))
                .toRequestBody("application/json".toMediaType())
            client.newCall(Request.Builder().url("$BASE_URL/$path").post(body).build()).execute().use { response ->
                if (!response.isSuccessful) null
                else json.decodeFromString(InviteCodeCount.serializer(), response.body!!.string())
            }
        } catch (e: Exception) {
            Log.e(TAG, "Invite $path failed for $code: ${e.message}")
            null
        }
    }
}
