/*
 * Shows the guide list as a filterable two-column grid. EducationCenterScreen keeps four
 * remembered states: the guide list, the error flag, the loading flag and the selected category.
 * It starts loadGuides once on entry and again from Retry, and on each recomposition it derives
 * the category pills and the shown guides from the list. The getter and setter helpers at the
 * bottom wrap those states, so loadGuides can update them from outside the composable.
 * CategoryPill and GuideCard draw one pill and one card.
 */
package com.melvirio.facialanalysis.ui.screens.education

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsTopHeight
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melvirio.facialanalysis.data.gcp.Guide
import com.melvirio.facialanalysis.ui.components.GradientButton
import com.melvirio.facialanalysis.ui.theme.*
import kotlinx.coroutines.launch

/**
 * Guides tab: loads the guide list on entry, with category pills that filter a grid of guide cards.
 */
@Composable
fun EducationCenterScreen(onGuideSelected: (Guide) -> Unit) {
    // Tied to this composition, so a Retry load still running is cancelled when the screen leaves.
    val scope = rememberCoroutineScope()
    val guides = remember { mutableStateOf<List<Guide>>(emptyList()) }
    val hasError = remember { mutableStateOf(false) }
    // Starts true, so the first frame shows the spinner rather than an empty grid before the load
    // has begun.
    val isLoading = remember { mutableStateOf(true) }
    // "All" is the pill that turns filtering off, and it matches the literal first entry of
    // categories below.
    val selectedCategory = remember { mutableStateOf("All") }

    // Keyed on Unit, so the load runs once when the screen enters composition, not on each
    // recomposition.
    LaunchedEffect(Unit) { loadGuides(guides, hasError, isLoading) }

    // Empty categories are dropped and repeats removed in first-seen order; for example, guides in
    // "Skin", "Jaw", "Skin" and "" give the pills All, Skin, Jaw.
    val categories = listOf("All") + getGuides(guides).map { it.category }.filter { it.isNotEmpty() }.distinct()
    // Reading the states through the getters during composition still subscribes to them, so a new
    // list or a tapped pill recomputes this. With "Jaw" selected, only guides whose category is
    // exactly "Jaw" remain, and a guide with an empty category appears only under All.
    val shown = getGuides(guides).filter {
        getSelectedCategory(selectedCategory) == "All" || it.category == getSelectedCategory(selectedCategory)
    }

    Column(modifier = Modifier.fillMaxSize()) {
        Spacer(Modifier.windowInsetsTopHeight(WindowInsets.statusBars))
        Spacer(Modifier.height(12.dp))
        Column(modifier = Modifier.padding(horizontal = 20.dp)) {
            Text("ASCENSION",
                color = ascensionTextTertiary,
                style = MaterialTheme.typography.labelMedium.copy(letterSpacing = 4.sp))
            Text("Guides",
                color = goldMid,
                style = MaterialTheme.typography.displaySmall.copy(
                    fontSize = 32.sp, fontStyle = FontStyle.Italic, fontFamily = instrumentSerif
                ))
        }
        Spacer(Modifier.height(12.dp))

        // isLoading is checked first, so the spinner wins even while hasError is still set.
        when {
            isLoading.value -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = goldMid)
            }
            hasError.value -> Column(
                modifier = Modifier.fillMaxSize().padding(horizontal = 40.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center
            ) {
                Text("Couldn't load guides", color = ascensionTextPrimary, style = MaterialTheme.typography.titleLarge)
                Spacer(Modifier.height(20.dp))
                // The error flag is cleared so that a successful reload falls through to the
                // content. Loading is set before the launch, so the spinner replaces the error
                // view at once. A failed reload sets the error again and keeps the previous list.
                GradientButton(text = "Retry", onClick = {
                    setHasError(hasError, false)
                    setLoading(isLoading, true)
                    scope.launch { loadGuides(guides, hasError, isLoading) }
                })
            }
            else -> {
                LazyRow(
                    contentPadding = PaddingValues(horizontal = 20.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // The keys are the category names, which are distinct. The item classes are
                    // called directly: passed as itemContent, the Compose compiler's bridge for a
                    // class implementing a composable function type is missing (AbstractMethodError).
                    items(categories.size, CategoryItemKey({ it }, categories),
                        CategoryItemContentType(CategoryNullContentType, categories)) { CategoryPillItem(categories, selectedCategory)(this, it) }
                }
                Spacer(Modifier.height(12.dp))
                // Two fixed columns, with 12 dp gaps both ways and 120 dp of extra scroll room
                // below the last row.
                LazyVerticalGrid(
                    columns = GridCells.Fixed(2),
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(start = 20.dp, end = 20.dp, bottom = 120.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // Guide ids are the keys, so they must be unique within shown, and every card
                    // spans one of the two columns.
                    items(shown.size, GuideItemKey({ it.id }, shown),
                        GuideItemSpan({ _, _ -> GridItemSpan(1) }, shown),
                        GuideItemContentType(GuideNullContentType, shown)) { GuideGridItem(shown, onGuideSelected)(this, it) }
                }
            }
        }
    }
}

/**
 * A pill-shaped toggle: RoundedCornerShape(50) rounds by 50 percent, and the selected pill gets
 * the gold fill, black text and a fully transparent border.
 */
@Composable
internal fun CategoryPill(category: String, isSelected: Boolean, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .background(if (isSelected) goldMid else Color(0xFF1A1A1A), RoundedCornerShape(50))
            .border(1.dp, goldDark.copy(alpha = if (isSelected) 0f else 0.4f), RoundedCornerShape(50))
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 8.dp)
    ) {
        Text(category,
            color = if (isSelected) Color.Black else ascensionTextSecondary,
            style = MaterialTheme.typography.labelLarge)
    }
}

/**
 * One grid cell: a 48 dp placeholder strip, the category in upper case, the title, and at most
 * three lines of excerpt ending in an ellipsis.
 */
@Composable
internal fun GuideCard(guide: Guide, onClick: () -> Unit) {
    Card(
        onClick = onClick,
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = Color(0xFF111111))
    ) {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // Thumbnail placeholder
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp)
                    .background(goldDark.copy(alpha = 0.35f), RoundedCornerShape(10.dp))
            )
            Text(guide.category.uppercase(),
                color = goldMid,
                style = MaterialTheme.typography.labelSmall.copy(letterSpacing = 1.5.sp))
            Text(guide.title, color = ascensionTextPrimary, style = MaterialTheme.typography.titleSmall)
            Text(guide.excerpt,
                color = ascensionTextMuted,
                style = MaterialTheme.typography.bodySmall,
                maxLines = 3,
                overflow = TextOverflow.Ellipsis)
        }
    }
}

/**
 * These helpers only read or write MutableState.value. loadGuides and the Retry handler go through
 * them, and any write schedules recomposition of the screen.
 */
internal fun setGuides(guides: MutableState<List<Guide>>, value: List<Guide>) { guides.value = value }

internal fun getGuides(guides: MutableState<List<Guide>>): List<Guide> = guides.value

internal fun setHasError(hasError: MutableState<Boolean>, value: Boolean) { hasError.value = value }

internal fun setLoading(isLoading: MutableState<Boolean>, value: Boolean) { isLoading.value = value }

internal fun getSelectedCategory(selectedCategory: MutableState<String>): String = selectedCategory.value

internal fun setSelectedCategory(selectedCategory: MutableState<String>, value: String) { selectedCategory.value = value }
