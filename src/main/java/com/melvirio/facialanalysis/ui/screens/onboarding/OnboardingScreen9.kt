/*
 * Runs a two-phase onboarding step whose order is set by one coroutine, not by the user. In phase
 * 0 an accuracy percentage grows in size and counts up. The same coroutine then flips
 * `currentScreen`, which swaps in phase 1, where two horizontal bars fill to set fractions. Each
 * visual value is split in two: the coroutine writes a target float, and an `animateFloatAsState`
 * tween turns it into the displayed value. `onContinue` can only be reached through the Continue
 * button, which stays disabled until the phase-1 sequence ends.
 */
package com.melvirio.facialanalysis.ui.screens.onboarding

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.melvirio.facialanalysis.ui.components.GradientButton
import com.melvirio.facialanalysis.ui.theme.AscensionOrange
import com.melvirio.facialanalysis.ui.theme.AscensionTextPrimary
import com.melvirio.facialanalysis.ui.theme.AscensionTextSecondary
import com.melvirio.facialanalysis.ui.theme.AscensionYellow

import kotlinx.coroutines.delay

/**
 * Every state below is held with `remember`, so it survives recomposition but not leaving the
 * composition. If this composable is removed and shown again, the whole sequence restarts from
 * phase 0.
 */
@Composable
fun OnboardingScreen9(onContinue: () -> Unit) {
    // Track the current screen (0 = "How accurate" screen, 1 = "You might be wasting" screen)
    var currentScreen by remember { mutableIntStateOf(0) }
    
    // Animation states
    var percentage by remember { mutableFloatStateOf(0f) }
    // The text starts at half scale, so when the coroutine sets the target to 1 it visibly grows
    // to full size.
    var scale by remember { mutableFloatStateOf(0.5f) }
    // Both progress targets are fractions from 0 to 1. They feed `fillMaxWidth` directly, and the
    // labels multiply them by 100.
    var lifestyleProgress by remember { mutableFloatStateOf(0f) }
    var geneticProgress by remember { mutableFloatStateOf(0f) }
    // Gates the Continue button. It is set only at the end of the phase-1 sequence and is never
    // reset to false.
    var animationComplete by remember { mutableStateOf(false) }
    
    // Create animated values for the scale and percentage
    val animatedScale by animateFloatAsState(
        targetValue = scale,
        animationSpec = tween(durationMillis = 1500, easing = FastOutSlowInEasing),
        label = "scale"
    )
    
    // Linear easing makes the number climb at a constant rate. Halfway through the 1500 ms tween
    // from 0 to 98.7, the value is 49.35.
    val percentageValue by animateFloatAsState(
        targetValue = percentage,
        animationSpec = tween(durationMillis = 1500, easing = LinearEasing),
        label = "percentage"
    )

    // The label truncates with `toInt`. A tween value of 0.249 therefore reads 24%, and the label
    // reaches 25% only when the tween settles.
    val lifestyleValue by animateFloatAsState(
        targetValue = lifestyleProgress,
        animationSpec = tween(durationMillis = 1500, easing = FastOutSlowInEasing),
        label = "lifestyle"
    )

    // With a target of 0.75, the label settles at 75% and the fill covers three quarters of the
    // track.
    val geneticValue by animateFloatAsState(
        targetValue = geneticProgress,
        animationSpec = tween(durationMillis = 1500, easing = FastOutSlowInEasing),
        label = "genetic"
    )
    
    // Effect to handle screen transitions and animations
    LaunchedEffect(currentScreen) {
        // The effect is keyed on `currentScreen`, so changing the key cancels the running
        // coroutine and starts a new one for the new value. Phase 0 changes the key as its very
        // last step, so nothing is left undone when it is cancelled.
        if (currentScreen == 0) {
            // First screen animations
            scale = 1f
            // This short wait lets the scale tween start before the count-up. Both tweens last
            // 1500 ms, so the count-up ends about 1600 ms into phase 0.
            delay(100)
            percentage = 98.7f
            // After the count-up ends at about 1600 ms, 98.7% stays on screen for roughly another
            // 900 ms before the switch.
            delay(2500)
            // This write recomposes the layout into the second branch and relaunches the effect
            // with key 1. The phase-0 targets stay at their final values but are no longer shown.
            currentScreen = 1 // Move to second screen after first animation
        } else if (currentScreen == 1) {
            // Second screen animations
            delay(300)
            // Lifestyle starts filling 300 ms into phase 1. Genetic starts at 1000 ms and, with
            // its 1500 ms tween, finishes at 2500 ms.
            lifestyleProgress = 0.25f
            delay(700)
            geneticProgress = 0.75f
            delay(2000)
            // This runs at about 3000 ms into phase 1, after both bar tweens have settled, so the
            // button only enables once the bars are full.
            animationComplete = true
        }
    }

    // Only one branch is composed at a time. The animated values are declared above this `if`, so
    // they keep their state across the switch.
    if (currentScreen == 0) {
        // First Screen: How accurate is our Facial Analysis AI?
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 28.dp),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.Start
        ) {
            // Title Section - Always stays at top
            Column(
                modifier = Modifier
                    .padding(top = 30.dp)
            ) {
                Text(
                    text = "How accurate is our Facial Analysis AI?",
                    color = AscensionTextPrimary,
                    style = MaterialTheme.typography.headlineLarge
                )
                
                Spacer(modifier = Modifier.height(16.dp))
                
                Text(
                    text = "Our AI is trained on thousands of faces using our proprietary technology",
                    color = AscensionTextSecondary,
                    style = MaterialTheme.typography.bodyLarge
                )
            }
            
            // Center Section - Animation
            Column(
                modifier = Modifier
                    .weight(1f),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Percentage text with gradient
                Text(
                    text = String.format("%.1f%%", percentageValue),
                    style = MaterialTheme.typography.headlineLarge.copy(
                        brush = Brush.horizontalGradient(
                            colors = listOf(AscensionYellow, AscensionOrange)
                        ),
                        fontSize = 120.sp,
                        fontWeight = FontWeight.Bold
                    ),
                    modifier = Modifier.graphicsLayer(
                        scaleX = animatedScale,
                        scaleY = animatedScale
                    )
                )
                
                // `graphicsLayer` scaling changes only drawing, not the measured size, and it
                // scales around the centre by default. The growing percentage therefore never
                // pushes this spacer or the arrow below it.
                Spacer(modifier = Modifier.height(48.dp))
                
                // Arrow graphic
                Image(
                    painter = painterResource(id = com.melvirio.facialanalysis.R.drawable.accuracy_arrow),
                    contentDescription = "Accuracy Arrow",
                    modifier = Modifier
                        .height(150.dp)
                        .fillMaxWidth(0.8f),
                    contentScale = ContentScale.Fit
                )
            }
            
            // Space at the bottom where the continue button will appear
            Spacer(modifier = Modifier.height(40.dp))
        }
    } else {
        // Second Screen: You might be wasting your potential
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 28.dp),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.Start
        ) {
            // Title Section - Always stays at top
            Column(
                modifier = Modifier
                    .padding(top = 30.dp)
            ) {
                // In phase 1, `SpaceBetween` keeps this title block at the top and the Continue
                // button at the bottom. The weighted centre column takes the remaining height and
                // centres the two bar sections within it.
                Text(
                    text = "You might be wasting your potential",
                    color = AscensionTextPrimary,
                    style = MaterialTheme.typography.headlineLarge
                )
                
                Spacer(modifier = Modifier.height(16.dp))
                
                Text(
                    text = "Your looks are determined by both genetics and lifestyle choices",
                    color = AscensionTextSecondary,
                    style = MaterialTheme.typography.bodyLarge
                )
            }
            
            // Center Section - Animation
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Genetic section
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // Genetic Progress Bar (Top)
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Genetic is listed first even though the coroutine animates Lifestyle
                        // first. The bar below therefore begins filling slightly after the one
                        // beneath it.
                        Text(
                            text = "Genetic",
                            color = AscensionTextPrimary,
                            style = MaterialTheme.typography.titleLarge.copy(
                                fontWeight = FontWeight.Bold
                            )
                        )
                        
                        // This percentage uses the same yellow-to-orange gradient brush as the bar
                        // fill, which sets it apart from the dimmed Lifestyle label.
                        Text(
                            text = "${(geneticValue * 100).toInt()}%",
                            style = MaterialTheme.typography.titleLarge.copy(
                                fontWeight = FontWeight.Bold,
                                brush = Brush.horizontalGradient(
                                    colors = listOf(AscensionYellow, AscensionOrange)
                                )
                            )
                        )
                    }
                    
                    Spacer(modifier = Modifier.height(12.dp))
                    
                    // Genetic Progress Bar with gradient
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(60.dp)
                            .background(
                                color = Color.White.copy(alpha = 0.1f),
                                shape = RoundedCornerShape(12.dp)
                            )
                    ) {
                        // The fill's width is the animated fraction of the track's width. At 0 it
                        // has zero width, and at 0.75 it covers three quarters of the track.
                        // Giving the fill the same 12 dp corners as the track keeps their left
                        // edges aligned.
                        Box(
                            modifier = Modifier
                                .fillMaxHeight()
                                .fillMaxWidth(geneticValue)
                                .background(
                                    brush = Brush.horizontalGradient(
                                        colors = listOf(AscensionYellow, AscensionOrange)
                                    ),
                                    shape = RoundedCornerShape(12.dp)
                                )
                        )
                    }
                }
                    
                // This gap separates the Genetic section from the Lifestyle section, and both
                // sections are centred together as one block.
                Spacer(modifier = Modifier.height(40.dp))
                    
                // Lifestyle section
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // Lifestyle Progress Bar (Bottom, muted)
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = "Lifestyle",
                            color = AscensionTextPrimary,
                            style = MaterialTheme.typography.titleLarge.copy(
                                fontWeight = FontWeight.Bold
                            )
                        )
                        
                        // At 0.6 alpha over the primary text colour, this label is intentionally
                        // quieter than the Genetic percentage.
                        Text(
                            text = "${(lifestyleValue * 100).toInt()}%",
                            color = AscensionTextPrimary.copy(alpha = 0.6f),
                            style = MaterialTheme.typography.titleLarge.copy(
                                fontWeight = FontWeight.Bold
                            )
                        )
                    }
                    
                    Spacer(modifier = Modifier.height(12.dp))
                    
                    // Lifestyle Progress Bar with translucent white color
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(60.dp)
                            .background(
                                color = Color.White.copy(alpha = 0.1f),
                                shape = RoundedCornerShape(12.dp)
                            )
                    ) {
                        // The fill is translucent white at 0.3 alpha over a 0.1-alpha track. It
                        // reads as muted next to the gradient Genetic bar, and at 0.25 it covers a
                        // quarter of the width.
                        Box(
                            modifier = Modifier
                                .fillMaxHeight()
                                .fillMaxWidth(lifestyleValue)
                                .background(
                                    color = Color.White.copy(alpha = 0.3f),
                                    shape = RoundedCornerShape(12.dp)
                                )
                        )
                    }
                }
            }
            
            // Continue Button
            GradientButton(
                text = "Continue",
                onClick = onContinue,
                modifier = Modifier.padding(bottom = 40.dp),
                enabled = animationComplete
            )
        }
    }
}
