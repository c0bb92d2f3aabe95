package com.melvirio.facialanalysis.ui.screens.education

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/**
 * Item content of the category list: one pill per category, marked when it is
 * the selected one.
 */
internal class CategoryPillItem(
    private val items: List<String>,
    private val selectedCategory: MutableState<String>
) : @Composable (androidx.compose.foundation.lazy.LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: androidx.compose.foundation.lazy.LazyItemScope, idx: Int) {
        val category = items[idx]
        // Compared by string value, so duplicate category names would all show as selected.
        val isSelected = category == getSelectedCategory(selectedCategory)
        // Keyed on category, so the action is rebuilt only when this slot's category changes.
        val onClick = remember(category) {
            CategorySelectAction(category, selectedCategory)
        }
        CategoryPill(category, isSelected, onClick)
    }
}
