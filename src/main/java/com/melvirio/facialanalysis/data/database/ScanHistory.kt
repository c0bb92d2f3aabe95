/*
 * Room row for one saved scan; an id of 0 lets Room generate it on insert, and metrics are kept as
 * a JSON object string.
 */
package com.melvirio.facialanalysis.data.database

import androidx.room.Entity
import androidx.room.PrimaryKey
import org.json.JSONObject

@Entity
data class ScanHistory(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val timestamp: Long = System.currentTimeMillis(),
    val gcpRating: String,
    val numericRating: Double,
    val percentile: Int,
    val metricsJSON: String,
    val strengths: String,
    val weaknesses: String,
    val frontImageData: ByteArray? = null
) {
    /**
     * Parsed anew on each access, e.g. {"a":1.5} gives a to 1.5; a value getDouble cannot read as
     * a number throws JSONException.
     */
    val metrics: Map<String, Double>
        get() = JSONObject(metricsJSON).let { json -> json.keys().asSequence().associateWith { json.getDouble(it) } }
}
