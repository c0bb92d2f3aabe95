/*
 * Builds the animated sections of the OnboardingScreen13 list and its bottom buttons. Each section
 * takes the shared visibleSections set and fades in with a short upward slide once its own id
 * ("benefits", "metrics-title", "metrics", "learning" or "improvements") is added. Removing the id
 * hides the section again with AnimatedVisibility's default exit. The two headings share
 * SectionHeading, so only their id and text differ. RatingRowExample has no visibility gate, and
 * OnboardingContinueButton only raises the invite-sheet flag.
 */
package com.melvirio.facialanalysis.ui.screens.onboarding

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.melvirio.facialanalysis.ui.components.GradientButton

// Items of the OnboardingScreen13 list. Each section stays hidden until its id is in
// visibleSections; SectionSpacer is the gap between sections.

@Composable
fun SectionSpacer() = Spacer(Modifier.height(24.dp))

// "benefits": the highlight pills, two to a row
@Composable
fun BenefitsSection(visibleSections: Set<String>, gradientHighlights: List<Pair<String, Color>>) {
    // initialOffsetY is in pixels: the section starts 20 px below its place and slides up while
    // fading in.
    AnimatedVisibility(
        visible = "benefits" in visibleSections,
        enter = fadeIn() + slideInVertically(initialOffsetY = { 20 })
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // chunked(2) splits the list into rows of two; five highlights give rows of 2, 2 and
            // 1, and an empty list draws nothing.
            gradientHighlights.chunked(2).forEach { row ->
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // weight(1f) gives each pill in a row an equal share of the row's width.
                    row.forEach { (text, color) -> BenefitPill(text, color, Modifier.weight(1f)) }
                }
            }
        }
    }
}

// "metrics-title"
@Composable
fun MetricsTitleSection(visibleSections: Set<String>) = SectionHeading(visibleSections, "metrics-title", "What we measure")

// "metrics": the two metric-name lists side by side
@Composable
fun MetricsSection(visibleSections: Set<String>, leftMetrics: List<String>, rightMetrics: List<String>) {
    AnimatedVisibility(
        visible = "metrics" in visibleSections,
        enter = fadeIn() + slideInVertically(initialOffsetY = { 20 })
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // Both lists go through the same loop, so the two columns get equal weight; lists of
            // different lengths simply end at different heights.
            listOf(leftMetrics, rightMetrics).forEach { metrics ->
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    metrics.forEach { name ->
                        Text(text = name, style = MaterialTheme.typography.bodyMedium, color = textSecondary)
                    }
                }
            }
        }
    }
}

// "learning"
@Composable
fun LearningSection(visibleSections: Set<String>) = SectionHeading(visibleSections, "learning", "What you'll learn")

// A section heading, hidden until its id is in visibleSections
@Composable
private fun SectionHeading(visibleSections: Set<String>, id: String, text: String) {
    // Shared by MetricsTitleSection and LearningSection, with the same enter animation as the
    // other sections.
    AnimatedVisibility(
        visible = id in visibleSections,
        enter = fadeIn() + slideInVertically(initialOffsetY = { 20 })
    ) {
        Text(
            text = text,
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.Bold,
            color = textPrimary
        )
    }
}

// "improvements": the improvements list, one checked row each
@Composable
fun ImprovementsSection(visibleSections: Set<String>, improvements: List<String>) {
    AnimatedVisibility(
        visible = "improvements" in visibleSections,
        enter = fadeIn() + slideInVertically(initialOffsetY = { 20 })
    ) {
        Column(
            modifier = Modifier.padding(top = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            improvements.forEach { improvement ->
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    // contentDescription is null, so accessibility services read only the
                    // improvement text beside the icon.
                    Icon(
                        imageVector = Icons.Filled.CheckCircle,
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                        tint = SecondaryStart
                    )
                    Text(text = improvement, style = MaterialTheme.typography.bodyMedium, color = textPrimary)
                }
            }
        }
    }
}

// One score row of RatingsSection's light card
@Composable
fun RatingRowExample(label: String, score: String, modifier: Modifier = Modifier) {
    // SpaceBetween only separates label and score when the caller's modifier gives the row a
    // width, for example fillMaxWidth.
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // InvertedBlack is the app background colour, used here as dark text on a light card.
        Text(text = label, style = MaterialTheme.typography.bodyLarge, color = InvertedBlack)
        Text(
            text = score,
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.Bold,
            color = InvertedBlack
        )
    }
}

// Continue leads on to the paywall; the text button opens the invite sheet instead
@Composable
fun OnboardingContinueButton(onContinue: () -> Unit, showInviteSheet: MutableState<Boolean>) {
    Column(
        modifier = Modifier.padding(horizontal = 28.dp, vertical = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Continue only calls onContinue; where that leads is up to the caller.
        GradientButton(text = "Continue", onClick = onContinue)
        // Only sets the flag to true; this composable never sets it back to false.
        TextButton(onClick = { showInviteSheet.value = true }) {
            Text(text = "Invite friends instead", style = MaterialTheme.typography.bodyMedium, color = textSecondary)
        }
    }
}
