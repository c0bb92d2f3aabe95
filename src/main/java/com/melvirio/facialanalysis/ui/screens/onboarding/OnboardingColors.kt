package com.melvirio.facialanalysis.ui.screens.onboarding

import androidx.compose.ui.graphics.Color
import com.melvirio.facialanalysis.ui.theme.AscensionBackground
import com.melvirio.facialanalysis.ui.theme.AscensionOrange
import com.melvirio.facialanalysis.ui.theme.AscensionTextPrimary
import com.melvirio.facialanalysis.ui.theme.AscensionTextSecondary
import com.melvirio.facialanalysis.ui.theme.AscensionYellow

// Colours the step 13 sections use: theme colours under the names they use, and a light purple
val textPrimary = AscensionTextPrimary
val textSecondary = AscensionTextSecondary
val SecondaryStart = AscensionYellow
val SecondaryEnd = AscensionOrange
val LightPurple = Color(0xFFB39DDB)
val InvertedBlack = AscensionBackground
val glowColor = AscensionYellow
