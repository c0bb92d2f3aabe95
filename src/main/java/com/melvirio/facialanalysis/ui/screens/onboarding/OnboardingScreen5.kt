/*
 * Onboarding step that asks for a dream rating on a six-option slider and then moves on. The
 * chosen index lives only in remembered local state and is never passed to onContinue. Screens
 * shorter than 700 dp get tighter title padding, slider spacing and button padding.
 */
package com.melvirio.facialanalysis.ui.screens.onboarding

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp
import com.melvirio.facialanalysis.ui.components.GradientButton
import com.melvirio.facialanalysis.ui.components.RatingSlider
import com.melvirio.facialanalysis.ui.theme.ascensionOrange
import com.melvirio.facialanalysis.ui.theme.ascensionTextPrimary
import com.melvirio.facialanalysis.ui.theme.ascensionYellow

@Composable
fun OnboardingScreen5(
    onContinue: () -> Unit
) {
    // Starts at index 2, the middle option; the slider's onIndexChanged callback writes each new
    // index back here.
    var selected by remember { mutableIntStateOf(2) }
    val configuration = LocalConfiguration.current
    // For example, a height of 640 dp gives a 20 dp title offset, a 36 dp gap and 24 dp of button
    // padding; 700 dp or more gives 40, 80 and 40.
    val isSmallScreen = configuration.screenHeightDp < 700

    val options = listOf(
        "Sub-5",
        "LTN - Low Tier Normie",
        "MTN - Mid Tier Normie",
        "HTN - High Tier Normie",
        "CL - Chadlite",
        "True Chad"
    )

    // Feedback text and color shown for the highest ratings, keyed by option index
    val descriptions = mapOf(
        4 to Pair("Bold! I like it", ascensionYellow),
        5 to Pair("Get ready to mog", ascensionOrange)
    )

    // SpaceBetween keeps the heading-and-slider group at the top and the button at the bottom
    // edge.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 28.dp),
        verticalArrangement = Arrangement.SpaceBetween,
        horizontalAlignment = Alignment.Start
    ) {
        Column {
            Text(
                text = "What is your dream rating?",
                style = MaterialTheme.typography.headlineLarge,
                color = ascensionTextPrimary,
                modifier = Modifier.padding(top = if (isSmallScreen) 20.dp else 40.dp)
            )

            Spacer(modifier = Modifier.height(if (isSmallScreen) 36.dp else 80.dp))

            // Only indices 4 and 5 have entries in descriptions; the other four options have no
            // entry in that map.
            RatingSlider(
                ratings = options,
                selectedIndex = selected,
                onIndexChanged = { selected = it },
                labels = descriptions
            )
        }

        // Continue is enabled whatever the selection is, and it does not pass the selection on.
        GradientButton(
            text = "Continue",
            onClick = { onContinue() },
            modifier = Modifier.padding(bottom = if (isSmallScreen) 24.dp else 40.dp)
        )
    }
}
