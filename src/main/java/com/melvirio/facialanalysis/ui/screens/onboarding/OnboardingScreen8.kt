/*
 * Shows an onboarding step that reveals five warning cards one at a time and then enables a
 * Continue button. A coroutine started on first composition updates two pieces of remembered
 * state. The set of revealed indices drives each card's AnimatedVisibility, and a completion flag
 * is passed to the button as its enabled value. When the screen is shorter than 700 dp, paddings,
 * spacing and card text size shrink.
 */
package com.melvirio.facialanalysis.ui.screens.onboarding

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melvirio.facialanalysis.ui.components.GradientButton
import com.melvirio.facialanalysis.ui.theme.AscensionOrange
import com.melvirio.facialanalysis.ui.theme.AscensionTextPrimary
import com.melvirio.facialanalysis.ui.theme.AscensionYellow
import kotlinx.coroutines.delay

@Composable
fun OnboardingScreen8(onContinue: () -> Unit) {
    // Indices of the cards shown so far. Each reveal assigns a new set rather than mutating the
    // old one, so Compose sees the state change and recomposes.
    var visibleItems by remember { mutableStateOf(setOf<Int>()) }
    var animationComplete by remember { mutableStateOf(false) }
    val screenHeight = LocalConfiguration.current.screenHeightDp
    // For example, a screenHeightDp of 640 is compact: heading padding becomes 16 dp instead of
    // 28, card spacing 12 dp instead of 18, and card text 15 sp instead of 16.
    val isCompact = screenHeight < 700

    // This list is rebuilt on every recomposition, but its contents are constant, so the indices
    // the effect adds always match the cards rendered below.
    val costItems = listOf(
        "90% fewer dating matches",
        "$3,000/year in lost income",
        "More social anxiety",
        "Dismissed before you speak",
        "Less respect from men and women"
    )

    // Keyed on Unit, so it runs once per entry into composition. Leaving cancels it, and coming
    // back restarts from an empty set because the remembered state is discarded too.
    LaunchedEffect(Unit) {
        // Timing: five items at 150 ms each reveal the last card at about 750 ms. The extra 1500
        // ms below sets the flag at about 2250 ms.
        costItems.indices.forEach { index ->
            delay(150)
            visibleItems = visibleItems + index
        }
        delay(1500)
        animationComplete = true
    }

    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "What being unattractive really costs you",
            modifier = Modifier.padding(
                start = 28.dp,
                end = 28.dp,
                top = if (isCompact) 16.dp else 28.dp,
                bottom = if (isCompact) 16.dp else 28.dp
            ),
            color = AscensionTextPrimary,
            style = MaterialTheme.typography.headlineLarge
        )

        // weight(1f) gives the list the height left between the heading and the button, so the
        // button stays on screen and the cards scroll if they overflow.
        LazyColumn(
            modifier = Modifier.weight(1f),
            contentPadding = PaddingValues(start = 28.dp, end = 28.dp, bottom = 8.dp),
            verticalArrangement = Arrangement.spacedBy(if (isCompact) 12.dp else 18.dp)
        ) {
            items(costItems.size) { index ->
                val item = costItems[index]
                // AnimatedVisibility starts in whatever state visible has on first composition. A
                // card that enters composition after its index is already in the set therefore
                // appears without the fade or slide.
                AnimatedVisibility(
                    visible = index in visibleItems,
                    enter = fadeIn() + slideInVertically(initialOffsetY = { 20 })
                ) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(Color.White.copy(alpha = 0.10f), RoundedCornerShape(25.dp))
                            .border(
                                1.dp,
                                Brush.linearGradient(listOf(AscensionYellow.copy(alpha = 0.4f), AscensionOrange.copy(alpha = 0.4f))),
                                RoundedCornerShape(25.dp)
                            )
                            .padding(horizontal = 20.dp, vertical = if (isCompact) 14.dp else 18.dp)
                    ) {
                        Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
                            Icon(
                                imageVector = Icons.Filled.Warning,
                                contentDescription = null,
                                modifier = Modifier.size(22.dp),
                                tint = AscensionYellow
                            )
                            Text(
                                text = item,
                                color = AscensionTextPrimary,
                                style = MaterialTheme.typography.bodyLarge.copy(
                                    fontWeight = FontWeight.Medium,
                                    fontSize = if (isCompact) 15.sp else 16.sp
                                )
                            )
                        }
                    }
                }
            }
        }

        // animationComplete is passed as enabled, which ties the button to the end of the reveal
        // sequence that started on first composition.
        GradientButton(
            text = "Continue",
            onClick = onContinue,
            modifier = Modifier.padding(
                horizontal = 28.dp,
                vertical = if (isCompact) 16.dp else 32.dp
            ),
            enabled = animationComplete
        )
    }
}
