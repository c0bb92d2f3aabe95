package com.melvirio.facialanalysis.data.gcp

import kotlinx.serialization.Serializable

/**
 * Individual weakness item from GCP backend
 */
@Serializable
data class WeaknessItem(
    val text: String,
    val severity: String,
    val percentage: Double,
    val score: Double? = null
)
