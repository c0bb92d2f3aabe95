package com.melvirio.facialanalysis.data.models

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import java.io.ByteArrayOutputStream

/**
 * Singleton holder for temporary scan data during the upload/scan flow.
 *
 * The bitmap setters store an independent ARGB_8888 copy of the given
 * Bitmap rather than the caller's instance.
 */
object ScanDataHolder {
    private var _frontBitmap: Bitmap? = null
    private var _sideBitmap: Bitmap? = null

    var frontBitmap: Bitmap?
        get() = _frontBitmap
        set(value) {
            // Null clears the field. A non-null value is stored as a copy, unless every copy
            // attempt fails and the caller's instance is kept.
            _frontBitmap = value?.let { safeCopy(it) }
            Log.d("TheMonkey", "ScanDataHolder: frontBitmap set w=${_frontBitmap?.width} h=${_frontBitmap?.height} alloc=${_frontBitmap?.allocationByteCount}")
        }
    var sideBitmap: Bitmap?
        get() = _sideBitmap
        set(value) {
            _sideBitmap = value?.let { safeCopy(it) }
            Log.d("TheMonkey", "ScanDataHolder: sideBitmap set w=${_sideBitmap?.width} h=${_sideBitmap?.height} alloc=${_sideBitmap?.allocationByteCount}")
        }
    var computedMetrics: Map<String, Double> = emptyMap()

    /**
     * Clears all scan data.
     */
    fun clear() {
        // References are dropped without recycling. The bitmaps are reclaimed once nothing else
        // holds them.
        _frontBitmap = null
        _sideBitmap = null
        computedMetrics = emptyMap()
    }

    /**
     * Safely copy a Bitmap by round-tripping through JPEG encoding.
     * Falls back to [Bitmap.copy] if JPEG encoding fails.
     * Returns the source bitmap as last resort if both fail.
     */
    private fun safeCopy(src: android.graphics.Bitmap): android.graphics.Bitmap {
        try {
            val stream = java.io.ByteArrayOutputStream()
            // JPEG at quality 95 is lossy and drops alpha, so the copy may differ slightly from
            // the source.
            src.compress(android.graphics.Bitmap.CompressFormat.JPEG, 95, stream)
            val bytes = stream.toByteArray()
            val options = android.graphics.BitmapFactory.Options().apply {
                // Requests ARGB_8888 so the decoded copy has a consistent config whatever the
                // source used.
                inPreferredConfig = android.graphics.Bitmap.Config.ARGB_8888
            }
            // Fallback order is decoded JPEG, then a direct ARGB_8888 copy, then src itself, so
            // the result is never null.
            return android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
                ?: src.copy(android.graphics.Bitmap.Config.ARGB_8888, false) ?: src
        } catch (e: Exception) {
            android.util.Log.e("TheMonkey", "ScanDataHolder: safeCopy JPEG failed, trying copy: ${e.message}")
            try {
                return src.copy(android.graphics.Bitmap.Config.ARGB_8888, false) ?: src
            } catch (e2: Exception) {
                android.util.Log.e("TheMonkey", "ScanDataHolder: safeCopy copy also failed: ${e2.message}")
                return src
            }
        }
    }
}
