/*
 * Shows an onboarding step where the user picks an age from a vertical scrolling list of 13 to 100
 * and saves it on Continue. A LaunchedEffect watches the list layout and sets selectedAge to the
 * item whose center is nearest the viewport center. That state then makes the matching row larger
 * and brighter. Heights and paddings shrink on screens under 700dp tall.
 */
package com.melvirio.facialanalysis.ui.screens.onboarding

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melvirio.facialanalysis.ui.components.GradientButton
import com.melvirio.facialanalysis.ui.theme.ascensionTextPrimary
import com.melvirio.facialanalysis.ui.theme.ascensionTextSecondary
import kotlin.math.abs

@Composable
fun OnboardingScreen2(onContinue: () -> Unit) {
    // The default of 25 must agree with the initial scroll index below, or the highlight and
    // scroll position start out mismatched.
    var selectedAge by remember { mutableIntStateOf(25) }
    val ageRange = (13..100).toList()
    // Index equals age minus 13, so 25 maps to 25 - 13 = 12; changing the default age means
    // changing this index too.
    val listState = rememberLazyListState(initialFirstVisibleItemIndex = 12) // 25 is at index 12
    val scope = rememberCoroutineScope()
    val configuration = LocalConfiguration.current
    val context = LocalContext.current
    // Screens below 700dp get the smaller heights, paddings and spacers used throughout this
    // screen.
    val isShort = configuration.screenHeightDp < 700

    // Update selected age based on scroll position
    LaunchedEffect(listState.firstVisibleItemIndex, listState.firstVisibleItemScrollOffset) {
        // snapshotFlow emits again whenever layoutInfo changes, so the selection follows the list
        // during scrolling as well as when it settles.
        snapshotFlow { listState.layoutInfo }.collect {
            // For a viewport from offset 0 to 500, the center is 250, and the item whose own
            // center is closest to 250 wins.
            val viewportCenter = (it.viewportStartOffset + it.viewportEndOffset) / 2f
            // minByOrNull yields null when no items are visible, and then the previous selection
            // is kept.
            val middleItem = it.visibleItemsInfo.minByOrNull { item ->
                val itemCenter = item.offset + item.size / 2f
                abs(itemCenter - viewportCenter)
            }
            middleItem?.let { item ->
                if (item.index in ageRange.indices) {
                    selectedAge = ageRange[item.index]
                }
            }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 28.dp),
        verticalArrangement = Arrangement.SpaceBetween,
        horizontalAlignment = Alignment.Start
    ) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = "What is your age?",
                style = MaterialTheme.typography.headlineLarge,
                color = ascensionTextPrimary,
                modifier = Modifier.padding(top = if (isShort) 20.dp else 40.dp)
            )

            Spacer(modifier = Modifier.height(if (isShort) 24.dp else 48.dp))

            // Age picker
            LazyColumn(
                state = listState,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(if (isShort) 180.dp else 250.dp),
                contentPadding = PaddingValues(vertical = if (isShort) 75.dp else 110.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The picker's vertical content padding lets the first and last ages scroll up to
                // the viewport center, where they can be selected.
                items(ageRange.size) { index ->
                    val age = ageRange[index]
                    // Rows are matched by age value, so exactly one row is drawn selected.
                    val isSelected = age == selectedAge
                    
                    Text(
                        text = age.toString(),
                        style = MaterialTheme.typography.titleLarge.copy(
                            fontSize = if (isSelected) 36.sp else 24.sp
                        ),
                        color = if (isSelected) ascensionTextPrimary else ascensionTextSecondary.copy(alpha = 0.5f),
                        textAlign = TextAlign.Center,
                        modifier = Modifier.padding(vertical = 12.dp)
                    )
                }
            }
        }

        // The age is stored with apply(), which writes in the background, and onContinue runs
        // right after without waiting for the write.
        GradientButton(
            text = "Continue",
            onClick = { 
                // The chosen age is kept with the app's other onboarding data.
                context.getSharedPreferences("ascension_prefs", Context.MODE_PRIVATE).edit().putInt("user_age", selectedAge).apply()
                onContinue()
            },
            modifier = Modifier.padding(bottom = if (isShort) 24.dp else 40.dp)
        )
    }
}
