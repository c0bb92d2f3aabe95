/*
 * Describes one facial metric for display: its value-lookup key, label, unit, description, ideal
 * range and profile type.
 */
package com.melvirio.facialanalysis.ui.screens.scan

import com.melvirio.facialanalysis.data.mediapipe.ProfileType

data class MetricInfo(
    val key: String,
    val displayName: String,
    val unit: String,
    val description: String,
    val idealLow: Double,
    val idealHigh: Double,
    val profileType: ProfileType
)
