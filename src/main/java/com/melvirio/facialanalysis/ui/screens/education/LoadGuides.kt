package com.melvirio.facialanalysis.ui.screens.education

import android.util.Log

import androidx.compose.runtime.MutableState

import com.melvirio.facialanalysis.data.gcp.GCPService
import com.melvirio.facialanalysis.data.gcp.Guide

/**
 * Loads the guide list, on entry and again on Retry. On failure the error flag is set;
 * the loading flag is cleared either way.
 */
internal suspend fun loadGuides(
    guides: MutableState<List<Guide>>, hasError: MutableState<Boolean>,
    isLoading: MutableState<Boolean>
) {
    Log.d("TheMonkey", "EducationCenter: retrying listGuides()")
    try {
        val fetched = GCPService.listGuides()
        // On failure this is skipped, so the previous guide list stays in place.
        setGuides(guides, fetched)
        Log.d("TheMonkey", "EducationCenter: retry loaded ${getGuides(guides).size} guides")
    } catch (e: Exception) {
        Log.e("TheMonkey", "EducationCenter: retry failed: ${e.message}", e)
        setHasError(hasError, true)
    }
    // Runs after a success and after a caught failure, so the loading flag is cleared either way.
    setLoading(isLoading, false)
}
