/*
 * Renders the first onboarding step: a gender question with two selectable options and a Continue
 * button pinned to the bottom. OnboardingScreen1 keeps the current choice as local state. It gives
 * each GenderOption a selected flag and a click handler that writes that option's label into the
 * state, so at most one option is highlighted at a time. Continue stays disabled until a label has
 * been stored, then calls onContinue. GenderOption holds no state and takes its whole look from
 * isSelected, while spacing shrinks on screens shorter than 700dp.
 */
package com.melvirio.facialanalysis.ui.screens.onboarding

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp
import com.melvirio.facialanalysis.ui.components.GradientButton
import com.melvirio.facialanalysis.ui.theme.ascensionButtonUnselected
import com.melvirio.facialanalysis.ui.theme.ascensionOrange
import com.melvirio.facialanalysis.ui.theme.ascensionTextPrimary
import com.melvirio.facialanalysis.ui.theme.ascensionYellow

@Composable
fun OnboardingScreen1(onContinue: () -> Unit) {
    // Holds the chosen label, or null until the first tap; each tap overwrites the previous label,
    // which is what makes the two options mutually exclusive.
    var selectedGender by remember { mutableStateOf<String?>(null) }
    

    // Height in dp from the current configuration; for example 640 counts as small and gets 20dp
    // top padding, a 24dp gap and 24dp bottom padding, while 800 gets 40, 48 and 40.
    val screenHeight = LocalConfiguration.current.screenHeightDp
    val isSmallScreen = screenHeight < 700
    
    // SpaceBetween separates the inner question column from the button, keeping the question at
    // the top and Continue at the bottom whatever the screen height.
    Column(
        modifier = Modifier.fillMaxSize().padding(horizontal = 28.dp),
        verticalArrangement = Arrangement.SpaceBetween,
        horizontalAlignment = Alignment.Start
    ) {

        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = "What is your gender?",
                style = MaterialTheme.typography.headlineLarge,
                color = ascensionTextPrimary,
                modifier = Modifier.padding(top = if (isSmallScreen) 20.dp else 40.dp)
            )

            Spacer(Modifier.height(if (isSmallScreen) 24.dp else 48.dp))

            // Option: Male
            GenderOption(
                label = "Male",
                isSelected = selectedGender == "Male",
                onClick = { selectedGender = "Male" }
            )

            Spacer(Modifier.height(16.dp))

            // Option: Female
            GenderOption(
                label = "Female",
                isSelected = selectedGender == "Female",
                onClick = { selectedGender = "Female" }
            )
        }

        // "Continue" Button (Disabled until selection)

        GradientButton(
            text = "Continue",
            onClick = onContinue,
            modifier = Modifier.padding(bottom = if (isSmallScreen) 24.dp else 40.dp),
            enabled = selectedGender != null
        )
    }
}

@Composable
fun GenderOption(label: String, isSelected: Boolean, onClick: () -> Unit) {
    // Full-strength yellow-to-orange brush, reused for both the selected border and the selected
    // fill so the two match exactly.
    val gradient = Brush.horizontalGradient(listOf(ascensionYellow, ascensionOrange))
    val borderGradient = if (isSelected) {
        gradient
    } else {
        // Unselected border uses the same colors at 35% alpha and is paired with a 1dp stroke
        // instead of 2dp, so an idle option reads as muted.
        Brush.horizontalGradient(
            listOf(ascensionYellow.copy(alpha = 0.35f), ascensionOrange.copy(alpha = 0.35f))
        )
    }

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(56.dp)
    ) {
        // Zero content padding lets the inner Box reach the button edges, and the transparent
        // container when selected leaves that Box's gradient as the only visible fill.
        OutlinedButton(
            onClick = onClick,
            modifier = Modifier.fillMaxSize(),
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.outlinedButtonColors(
                containerColor = if (isSelected) Color.Transparent else ascensionButtonUnselected
            ),
            border = BorderStroke(
                width = if (isSelected) 2.dp else 1.dp,
                brush = borderGradient
            ),
            contentPadding = PaddingValues(0.dp)
        ) {
            // The gradient background uses the same 14dp corner radius as the button shape, so the
            // fill follows the rounded border instead of showing square corners.
            Box(
                modifier = if (isSelected) Modifier
                    .fillMaxSize()
                    .background(gradient, RoundedCornerShape(14.dp))
                else Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 24.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Text turns black when selected so it stays readable on the bright gradient
                    // rather than using the primary text color meant for the unselected
                    // background.
                    Text(
                        text = label,
                        style = MaterialTheme.typography.headlineMedium,
                        color = if (isSelected) Color.Black else ascensionTextPrimary
                    )
                    // The check icon is drawn only for the selected option, and its content
                    // description tells screen readers which option is currently chosen.
                    if (isSelected) {
                        Icon(
                            imageVector = Icons.Filled.CheckCircle,
                            contentDescription = "Selected",
                            tint = Color.Black
                        )
                    }
                }
            }
        }
    }
}
