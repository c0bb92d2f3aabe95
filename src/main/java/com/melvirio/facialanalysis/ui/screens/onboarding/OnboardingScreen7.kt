/*
 * Shows the seventh onboarding step: a heading with a continue action.
 */
package com.melvirio.facialanalysis.ui.screens.onboarding

import androidx.compose.runtime.Composable

@Composable
fun OnboardingScreen7(onNext: () -> Unit) = OnboardingHeadingStep("Your photos are ready", onNext)
