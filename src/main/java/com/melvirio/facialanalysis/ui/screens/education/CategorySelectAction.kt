package com.melvirio.facialanalysis.ui.screens.education

import androidx.compose.runtime.MutableState

/**
 * Click action of a category pill: makes [category] the selected category.
 */
internal class CategorySelectAction(
    private val category: String,
    private val selectedCategory: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // Each pill holds its own action, but all pills share one selected-category state.
        setSelectedCategory(selectedCategory, category)
    }
}
