/*
 * Shows an onboarding screen in which two bars grow from zero to 25% and 75%, then a sentence
 * fades in, then a Continue button is enabled. Three groups of remembered state drive this: the
 * target percentages, a flag that shows the description, and two flags that guard the button. One
 * LaunchedEffect sets them in a timed order. Bar heights and label text are read from the animated
 * values rather than from the targets, so they move on every frame of the animation. Screens
 * shorter than 700dp get smaller heights, padding and fonts throughout.
 */
package com.melvirio.facialanalysis.ui.screens.onboarding

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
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
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melvirio.facialanalysis.ui.components.GradientButton
import com.melvirio.facialanalysis.ui.theme.AscensionYellow
import com.melvirio.facialanalysis.ui.theme.ascensionTextPrimary
import kotlinx.coroutines.delay

@Composable
fun OnboardingScreen9Potential(onContinue: () -> Unit) {
    // Targets start at 0 so the first composition draws empty bars and the later jump to 25 and 75
    // is animated instead of shown at once.
    var lifestyleProgress by remember { mutableFloatStateOf(0f) }
    var geneticProgress by remember { mutableFloatStateOf(0f) }
    var showDescription by remember { mutableStateOf(false) }
    // animationComplete becomes true only at the end of the timed sequence, and clicked becomes
    // true on the first tap; the button needs animationComplete true and clicked false to be
    // enabled.
    var animationComplete by remember { mutableStateOf(false) }
    var clicked by remember { mutableStateOf(false) }
    
    // 检测屏幕高度
    val configuration = LocalConfiguration.current
    // Heights under 700dp, for example 640dp, take the small branch of every size choice below,
    // such as a 240dp rather than 300dp chart row.
    val isSmallScreen = configuration.screenHeightDp < 700

    // 动画进度
    val lifestyleAnim by animateFloatAsState(
        targetValue = lifestyleProgress,
        animationSpec = tween(durationMillis = 1500, easing = FastOutSlowInEasing),
        label = "lifestyle"
    )

    // animateFloatAsState moves from the current value toward each new target over 1500ms with
    // FastOutSlowIn easing, so the bars rise quickly and settle slowly.
    val geneticAnim by animateFloatAsState(
        targetValue = geneticProgress,
        animationSpec = tween(durationMillis = 1500, easing = FastOutSlowInEasing),
        label = "genetic"
    )

    // 动画序列：生活方式25%，基因75%
    LaunchedEffect(Unit) {
        // The 300ms wait lets the zero state be drawn before the targets change. The 1600ms wait
        // outlasts the 1500ms bar animation, so the description appears only after both bars stop.
        // The last 500ms wait comes before the button is enabled.
        delay(300)
        lifestyleProgress = 25f
        geneticProgress = 75f
        delay(1600)
        showDescription = true
        delay(500)
        animationComplete = true
    }

    // SpaceBetween pins the headline to the top and the button to the bottom, and the weighted
    // middle column takes the height between them.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 28.dp),
        verticalArrangement = androidx.compose.foundation.layout.Arrangement.SpaceBetween,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "You might be wasting your potential",
            modifier = Modifier.padding(top = if (isSmallScreen) 20.dp else 40.dp),
            style = MaterialTheme.typography.headlineLarge,
            color = ascensionTextPrimary
        )

        // weight(1f) lets the chart and description fill the leftover height and stay centred in
        // it, whatever the screen size.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            // 两个图表并排，左侧25%，右侧75%
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(if (isSmallScreen) 240.dp else 300.dp)
                    .padding(horizontal = 30.dp),
                horizontalArrangement = Arrangement.spacedBy(28.dp, Alignment.CenterHorizontally),
                verticalAlignment = Alignment.Bottom
            ) {
                // 左侧：生活方式25%
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .height((if (isSmallScreen) 80.dp else 100.dp) * (lifestyleAnim / 25f))
                        .background(
                            color = Color.White.copy(alpha = 0.08f),
                            shape = RoundedCornerShape(20.dp)
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    // Each bar's height is its base height times animated value over final value.
                    // The left bar at 25 is 100dp high, or 80dp on small screens. The label is
                    // hidden until the value passes 5, which is 20dp on a large screen, because a
                    // shorter bar could not fit the text.
                    if (lifestyleAnim > 5f) {
                        Column(
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.Center
                        ) {
                            // toInt truncates, so 24.9 is shown as 24; the label reads 25% only
                            // when the animation reaches its target.
                            Text(
                                text = "${lifestyleAnim.toInt()}%",
                                style = MaterialTheme.typography.displayLarge.copy(
                                    fontSize = 36.sp,
                                    fontWeight = FontWeight.Bold
                                ),
                                color = Color.White
                            )
                            Spacer(modifier = Modifier.height(8.dp))
                            Text(
                                text = "Lifestyle",
                                style = MaterialTheme.typography.bodyMedium.copy(
                                    fontWeight = FontWeight.SemiBold
                                ),
                                color = Color.White.copy(alpha = 0.8f)
                            )
                        }
                    }
                }

                // 右侧：基因75%
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .height((if (isSmallScreen) 240.dp else 300.dp) * (geneticAnim / 75f))
                        .background(
                            brush = Brush.linearGradient(
                                colors = listOf(AscensionYellow, Color(0xFFFFB300))
                            ),
                            shape = RoundedCornerShape(20.dp)
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    // At 75 the right bar is 300dp high, the full row height, which is three times
                    // the left bar's 100dp and matches the 25:75 ratio. Midway, at 37.5, it is
                    // 150dp. The label appears only above 10, which is 40dp on a large screen.
                    if (geneticAnim > 10f) {
                        Column(
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.Center
                        ) {
                            // On small screens the font is 36sp instead of 48sp, so the number
                            // fits the 240dp bar.
                            Text(
                                text = "${geneticAnim.toInt()}%",
                                style = MaterialTheme.typography.displayLarge.copy(
                                    fontSize = if (isSmallScreen) 36.sp else 48.sp,
                                    fontWeight = FontWeight.Bold
                                ),
                                color = Color.Black
                            )
                            Spacer(modifier = Modifier.height(12.dp))
                            Text(
                                text = "Genetic",
                                style = MaterialTheme.typography.titleSmall.copy(
                                    fontWeight = FontWeight.SemiBold
                                ),
                                color = Color.Black.copy(alpha = 0.9f)
                            )
                        }
                    }
                }
            }

            Spacer(modifier = Modifier.height(if (isSmallScreen) 16.dp else 32.dp))

            // 描述文字放在图表底下，使用固定高度
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(if (isSmallScreen) 80.dp else 100.dp)
                    .padding(horizontal = 8.dp),
                contentAlignment = Alignment.Center
            ) {
                // The Box around this text has a fixed 80dp or 100dp height, so the space is
                // reserved before the fade-in and the chart and button do not move when the text
                // appears.
                androidx.compose.animation.AnimatedVisibility(
                    visible = showDescription,
                    enter = fadeIn()
                ) {
                    Text(
                        text = "You were born with genetic advantage. Your lifestyle determines how close you get to it.",
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodyLarge.copy(
                            fontWeight = FontWeight.Medium
                        ),
                        color = ascensionTextPrimary.copy(alpha = 0.9f),
                        lineHeight = 26.sp
                    )
                }
            }
            
        }

        // This gap sits between the weighted column and the button, so it is kept even when the
        // chart area is squeezed.
        Spacer(modifier = Modifier.height(if (isSmallScreen) 8.dp else 24.dp))

        // Besides the enabled flag, the onClick handler checks clicked before acting. A second tap
        // that arrives before recomposition disables the button therefore cannot call onContinue
        // twice.
        GradientButton(
            text = "Continue",
            onClick = {
                if (!clicked) {
                    clicked = true
                    onContinue()
                }
            },
            modifier = Modifier.padding(bottom = if (isSmallScreen) 24.dp else 40.dp),
            enabled = animationComplete && !clicked
        )
    }
}
