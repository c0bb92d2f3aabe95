package com.melvirio.facialanalysis.ui.screens.story

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import com.melvirio.facialanalysis.data.database.AppDatabase
import com.melvirio.facialanalysis.data.database.ScanHistory
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Displays a StoryResultsScreen for a saved scan.
 * Loads the stored data (GCP rating, PSL, metrics, front image)
 * and shows a progress indicator until it is available.
 */
@Composable
fun HistoryScanScreen(
    scanId: Long,
    onClose: () -> Unit
) {
    val context = LocalContext.current
    val database = remember { AppDatabase.getDatabase(context) }
    
    var scan by remember { mutableStateOf<ScanHistory?>(null) }
    var metrics by remember { mutableStateOf<Map<String, Double>>(emptyMap()) }
    var frontBitmap by remember { mutableStateOf<Bitmap?>(null) }
    var isLoading by remember { mutableStateOf(true) }
    
    // Keyed on scanId, so a different ID cancels the running load and starts its own from a clean
    // state.
    LaunchedEffect(scanId) {
        launch {
            frontBitmap = null; metrics = emptyMap(); isLoading = true
            Log.d("TheMonkey", "HistoryScan: Loading scan ID: $scanId")
            val historicScan = database.scanHistoryDao().getScanById(scanId)
            scan = historicScan
            
            if (historicScan != null) {
                // Decode front image
                historicScan.frontImageData?.let { imgData ->
                    try {
                        // decodeByteArray returns null for unreadable data instead of throwing, so
                        // the results screen then renders without a front image.
                        frontBitmap = BitmapFactory.decodeByteArray(imgData, 0, imgData.size)
                        Log.d("TheMonkey", "HistoryScan: decoded front bitmap ${frontBitmap?.width}x${frontBitmap?.height}")
                    } catch (e: Exception) {
                        Log.e("TheMonkey", "HistoryScan: failed to decode front image: ${e.message}")
                    }
                }
                
                // Parse metrics from JSON
                try {
                    val json = JSONObject(historicScan.metricsJSON)
                    val map = mutableMapOf<String, Double>()
                    // getDouble throws on any non-numeric value, which drops the whole map and
                    // leaves metrics empty.
                    json.keys().forEach { key ->
                        map[key] = json.getDouble(key)
                    }
                    // Assigned only after every key parsed, so a partial map is never shown.
                    metrics = map
                    Log.d("TheMonkey", "HistoryScan: loaded ${map.size} metrics, rating=${historicScan.gcpRating}, psl=${historicScan.numericRating}")
                } catch (e: Exception) {
                    Log.e("TheMonkey", "HistoryScan: failed to parse metrics: ${e.message}")
                }
            }
            // Cleared even when the scan is missing or parsing failed.
            isLoading = false
        }
    }
    
    Box(modifier = Modifier.fillMaxSize()) {
        // When no scan was found or no metrics parsed, a message takes the spinner's place.
        // StoryResultsScreen therefore only ever gets a non-null scan and a non-empty metrics map.
        if (isLoading) {
            // Loading state
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator(color = Color(0xFFFFEB3B))
            }
        } else if (scan == null || metrics.isEmpty()) {
            Text("This scan could not be loaded.", color = Color.White, modifier = Modifier.align(Alignment.Center))
        } else {
            // A delegated state var can't be smart-cast, so the null check above is restated here
            // with a local copy.
            val s = scan!!
            Log.d("TheMonkey", "HistoryScan: rendering with ${metrics.size} metrics, front=${frontBitmap != null}")
            StoryResultsScreen(
                onComplete = onClose,
                rating = s.gcpRating,
                ratingScore = s.numericRating,
                metrics = metrics,
                frontBitmap = frontBitmap,
                isHistoryView = true
            )
        }
    }
}
