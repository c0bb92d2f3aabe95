/*
 * Shows an onboarding page with a heading, a short explanation, an animated two-line growth chart
 * and a Continue button. OnboardingScreen3 waits 300 ms before it composes GrowthChartView, then
 * waits another 3000 ms before it enables the button, so the button becomes active about 3.3 s
 * after the screen appears. GrowthChartView runs its own timers once it is composed: the red line
 * starts at about 0.6 s and the gold line at about 1.6 s, measured from when the screen appears.
 * Each line takes 2000 ms to animate. Each line is drawn as a polyline over part of 100 steps, and
 * a dot appears at its end once its progress passes 0.95.
 */
package com.melvirio.facialanalysis.ui.screens.onboarding

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melvirio.facialanalysis.ui.components.GradientButton
import com.melvirio.facialanalysis.ui.theme.AscensionOrange
import com.melvirio.facialanalysis.ui.theme.AscensionRed
import com.melvirio.facialanalysis.ui.theme.AscensionTextPrimary
import com.melvirio.facialanalysis.ui.theme.AscensionTextSecondary
import com.melvirio.facialanalysis.ui.theme.AscensionYellow
import kotlinx.coroutines.delay
import kotlin.math.pow

/**
 * Caller supplies onContinue, which is passed straight to the button's onClick; it can only fire
 * after animationComplete turns true.
 */
@Composable
fun OnboardingScreen3(
    onContinue: () -> Unit
) {
    // Controls whether GrowthChartView is in the composition at all, so the chart's own
    // LaunchedEffect and progress state start only after this flips.
    var chartVisible by remember { mutableStateOf(false) }
    var animationComplete by remember { mutableStateOf(false) }
    val configuration = LocalConfiguration.current
    // Screens shorter than 700 dp get tighter spacing and a 220 dp chart instead of 300 dp, e.g. a
    // 640 dp tall screen uses 16 dp top padding rather than 30 dp.
    val isSmallScreen = configuration.screenHeightDp < 700
    
    // Keyed on Unit, so it runs once each time this screen enters composition; the remembered
    // flags start false again on re-entry, so both delays repeat.
    LaunchedEffect(Unit) {
        delay(300)
        chartVisible = true
        
        // Wait for chart animation before enabling button
        delay(3000)
        // The 3000 ms is counted after the chart is shown, so the button turns on about 3.3 s
        // after the screen appears, while the gold line is still finishing.
        animationComplete = true
    }
    
    // SpaceBetween only spreads leftover space; the chart column below has weight(1f) and absorbs
    // the free height, so the text stays at the top and the button at the bottom.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 28.dp),
        verticalArrangement = Arrangement.SpaceBetween,
        horizontalAlignment = Alignment.Start
    ) {
        // Title and description section - left aligned
        Column(
            modifier = Modifier.padding(top = if (isSmallScreen) 16.dp else 30.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = "Ascension creates long-term results",
                style = MaterialTheme.typography.headlineLarge,
                color = AscensionTextPrimary
            )
            
            Spacer(modifier = Modifier.height(if (isSmallScreen) 14.dp else 32.dp))
            
            Text(
                text = "Many people don't have the correct habits and supplementation to reach their genetic looks potential",
                style = MaterialTheme.typography.bodyLarge,
                color = AscensionTextSecondary,
                lineHeight = 26.sp
            )
        }
        
        // Add bigger space before chart
        Spacer(modifier = Modifier.height(if (isSmallScreen) 16.dp else 40.dp))
        
        // Chart area
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(modifier = Modifier.height(if (isSmallScreen) 8.dp else 20.dp)) // Top padding inside chart container
            // The chart is not composed before this point, so its progress values begin at 0 and
            // the curves grow in from the left when it appears.
            if (chartVisible) {
                GrowthChartView(
                    modifier = Modifier
                        .fillMaxWidth(0.95f) // Make chart wider
                        .height(if (isSmallScreen) 220.dp else 300.dp)
                )
            }
        }
        
        Spacer(modifier = Modifier.height(if (isSmallScreen) 16.dp else 40.dp))
        
        // Continue button
        GradientButton(
            text = "Continue",
            onClick = onContinue,
            enabled = animationComplete,
            modifier = Modifier.padding(bottom = if (isSmallScreen) 24.dp else 40.dp)
        )
    }
}

/**
 * The caller's modifier sets the total size, which includes the title, the canvas and the legend;
 * the canvas gets whatever height is left after the other two.
 */
@Composable
fun GrowthChartView(
    modifier: Modifier = Modifier
) {
    // These targets only ever jump from 0 to 1. The animateFloatAsState values below do the smooth
    // interpolation that the Canvas reads on each frame.
    var badHabitsProgress by remember { mutableFloatStateOf(0f) }
    var optimizedHabitsProgress by remember { mutableFloatStateOf(0f) }
    
    val badHabitsAnimated by animateFloatAsState(
        targetValue = badHabitsProgress,
        animationSpec = tween(durationMillis = 2000, easing = FastOutSlowInEasing),
        label = "bad_habits"
    )
    
    val optimizedHabitsAnimated by animateFloatAsState(
        targetValue = optimizedHabitsProgress,
        animationSpec = tween(durationMillis = 2000, easing = FastOutSlowInEasing),
        label = "optimized_habits"
    )
    
    // Timed from when this chart is composed: the red target is set after 300 ms and the gold one
    // 1000 ms later, so the two 2000 ms animations overlap by one second.
    LaunchedEffect(Unit) {
        delay(300)
        // Animate bad habits first
        badHabitsProgress = 1f
        delay(1000)
        // Animate optimized habits second
        optimizedHabitsProgress = 1f
    }
    
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
                    // Chart title
            Text(
                text = "Your genetic potential",
                style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.SemiBold),
                color = AscensionTextPrimary,
                modifier = Modifier.padding(bottom = 16.dp)
            )
        
        // Chart canvas
        Canvas(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
        ) {
            val canvasWidth = size.width
            val canvasHeight = size.height
            
            // Draw grid lines (very subtle/faded)
            val gridColor = Color.White.copy(alpha = 0.1f)
            // Quarter-height spacing with the inclusive 0..4 range gives five lines, including one
            // at the top edge (y = 0) and one at the bottom edge (y = canvasHeight).
            val gridHeight = canvasHeight / 4
            for (i in 0..4) {
                val y = i * gridHeight
                drawLine(
                    color = gridColor,
                    start = Offset(0f, y),
                    end = Offset(canvasWidth, y),
                    strokeWidth = 1f
                )
            }
            
            // Draw bad habits path (red gradient - steep quadratic curve)
            if (badHabitsAnimated > 0) {
                val badHabitsPath = Path()
                val startY = canvasHeight * 0.9f  // Start at 90% down the canvas
                badHabitsPath.moveTo(0f, startY)
                
                // Progress picks how many of the 100 segments to draw rather than rescaling the
                // curve, so the line extends left to right. For example, 0.5 draws up to x = half
                // the width, and 1.0 reaches t = 1 at the right edge.
                val steps = (100 * badHabitsAnimated).toInt()

                // Rise is measured upward from startY. Canvas y grows downward, so it is
                // subtracted.
                val maxDeltaXPercent = 0.35f   // rise by at most 35% of the canvas height

                for (i in 0..steps) {
                    // base = 1 - (1 - t)^2 rises fast, then flattens: t = 0.5 gives 0.75 and t = 1
                    // gives 1. On a 300 px canvas the red line runs from y = 270 to y = 270 -
                    // 0.35·300 = 165, which is 0.55 of the height.
                    val t = i / 100f
                    val x = canvasWidth * t

                    // base quadratic profile
                    val base = 1f - (1f - t) * (1f - t)

                    // final y value: start position raised along the profile
                    val y = startY - (maxDeltaXPercent * canvasHeight * base)

                    badHabitsPath.lineTo(x, y)
                }
                
                // Draw bad habits line (solid, no glow)
                drawPath(
                    path = badHabitsPath,
                    brush = Brush.horizontalGradient(
                        colors = listOf(
                            AscensionRed.copy(alpha = 0.8f),
                            AscensionOrange.copy(alpha = 0.8f)
                        )
                    ),
                    style = Stroke(width = 3.dp.toPx(), cap = StrokeCap.Round)
                )
            }
            
            // Draw optimized habits path (gold gradient - high exponential curve)
            if (optimizedHabitsAnimated > 0) {
                val optimizedPath = Path()
                // Same start height as the red line, so both curves begin at one point on the left
                // edge.
                val startY = canvasHeight * 0.90f
                optimizedPath.moveTo(0f, startY)
                
                val steps = (100 * optimizedHabitsAnimated).toInt()
                for (i in 0..steps) {
                    // y = startY - 0.75h·(1 - (1 - t)^1.8). At t = 0.5, (0.5)^1.8 ≈ 0.287, so y ≈
                    // 0.9h - 0.535h ≈ 0.365h, well above the red curve's 0.6375h there. At t = 1,
                    // y = 0.15h.
                    val t = i / 100f
                    val x = canvasWidth * t
                    // Exponential curve that rises much higher
                    val y = startY - (canvasHeight * 0.75f * (1 - (1 - t).toDouble().pow(1.8)).toFloat())
                    optimizedPath.lineTo(x, y)
                }
                
                // Draw solid thick line only
                drawPath(
                    path = optimizedPath,
                    brush = Brush.horizontalGradient(
                        colors = listOf(
                            AscensionYellow,
                            AscensionOrange
                        )
                    ),
                    style = Stroke(width = 4.dp.toPx(), cap = StrokeCap.Round)
                )
            }
            
            // Draw end point dots when animation completes
            if (badHabitsAnimated > 0.95f) {
                // Centre is fixed at 0.55 of the height, the value the red formula reaches at t =
                // 1 (0.9 - 0.35). Above 0.95 progress at least 95 steps are drawn, so the dot can
                // appear just before the line reaches the right edge.
                drawCircle(
                    brush = Brush.radialGradient(
                        colors = listOf(
                            AscensionRed.copy(alpha = 0.8f),
                            AscensionOrange.copy(alpha = 0.8f)
                        )
                    ),
                    radius = 8.dp.toPx(),
                    center = Offset(canvasWidth, canvasHeight * 0.55f)  // Match the red end point
                )
            }
            
            // 0.15 of the height equals the gold curve's endpoint at t = 1 (0.9 - 0.75). If either
            // formula changes, this centre must change with it.
            if (optimizedHabitsAnimated > 0.95f) {
                drawCircle(
                    brush = Brush.radialGradient(
                        colors = listOf(
                            AscensionYellow,
                            AscensionOrange
                        )
                    ),
                    radius = 8.dp.toPx(),
                    center = Offset(canvasWidth, canvasHeight * 0.15f)
                )
            }
        }
        
        // Chart legend
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 20.dp),
            horizontalArrangement = Arrangement.spacedBy(20.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Bad habits legend
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The legend swatch uses the same red-orange gradient and alpha as the red line
                // and its end dot, so the key matches the plotted colours.
                Box(
                    modifier = Modifier
                        .size(8.dp)
                        .background(
                            brush = Brush.horizontalGradient(
                                colors = listOf(
                                    AscensionRed.copy(alpha = 0.8f),
                                    AscensionOrange.copy(alpha = 0.8f)
                                )
                            ),
                            shape = CircleShape
                        )
                )
                
                Text(
                    text = "Bad habits",
                    style = MaterialTheme.typography.bodyMedium,
                    color = AscensionTextSecondary
                )
            }
            
            // Optimized habits legend
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Matches the gold line's yellow-to-orange gradient, which is drawn without the
                // 0.8 alpha used for the red series.
                Box(
                    modifier = Modifier
                        .size(8.dp)
                        .background(
                            brush = Brush.horizontalGradient(
                                colors = listOf(AscensionYellow, AscensionOrange)
                            ),
                            shape = CircleShape
                        )
                )
                
                Text(
                    text = "Optimized habits",
                    style = MaterialTheme.typography.bodyMedium,
                    color = AscensionTextSecondary
                )
            }
        }
    }
}
