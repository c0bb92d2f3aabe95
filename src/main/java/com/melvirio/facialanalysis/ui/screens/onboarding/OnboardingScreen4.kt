/*
 * Draws a step holding only a heading and a Continue button. OnboardingScreen4 passes its heading
 * to OnboardingHeadingStep, which lays out both and calls onNext on tap.
 */
package com.melvirio.facialanalysis.ui.screens.onboarding

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp
import com.melvirio.facialanalysis.ui.components.GradientButton
import com.melvirio.facialanalysis.ui.theme.ascensionTextPrimary

@Composable
fun OnboardingScreen4(onNext: () -> Unit) = OnboardingHeadingStep("Let's set your goal", onNext)

/**
 * A step with only a heading at the top and Continue at the bottom (steps 3 and 6).
 */
@Composable
internal fun OnboardingHeadingStep(heading: String, onNext: () -> Unit) {
    // Screens shorter than 700 dp get the tighter top and bottom padding of the other steps.
    val isSmallScreen = LocalConfiguration.current.screenHeightDp < 700

    // SpaceBetween keeps the heading at the top and the button at the bottom, whatever the screen
    // height.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 28.dp),
        verticalArrangement = Arrangement.SpaceBetween,
        horizontalAlignment = Alignment.Start
    ) {
        // A screen 650 dp tall gets 20 dp here and 24 dp below the button, while one 800 dp tall
        // gets 40 dp for both.
        Text(
            text = heading,
            style = MaterialTheme.typography.headlineLarge,
            color = ascensionTextPrimary,
            modifier = Modifier.padding(top = if (isSmallScreen) 20.dp else 40.dp)
        )

        GradientButton(
            text = "Continue",
            onClick = onNext,
            modifier = Modifier.padding(bottom = if (isSmallScreen) 24.dp else 40.dp)
        )
    }
}
