/*
 * Holds one guide's data as a serializable value; only id, title and slug are required, the rest
 * default to empty or zero.
 */
package com.melvirio.facialanalysis.data.gcp

import kotlinx.serialization.Serializable

/**
 * Decoding fails when id, title or slug is missing from the input.
 */
@Serializable
data class Guide(
    val id: String,
    val title: String,
    val slug: String,
    val tags: List<String> = emptyList(),
    val thumbnailPath: String = "",
    val thumbnailUrl: String = "",
    val excerpt: String = "",
    val category: String = "",
    val tier: String = "",
    val rank: Int = 0
)
