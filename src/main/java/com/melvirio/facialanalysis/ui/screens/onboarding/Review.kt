/*
 * Plain value holder for one review: reviewer names, rating, comment and an image Int.
 */
package com.melvirio.facialanalysis.ui.screens.onboarding

data class Review(
    val name: String,
    val username: String,
    val rating: Int,
    val comment: String,
    val imageRes: Int
)
