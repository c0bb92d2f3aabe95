/*
 * Shows an onboarding screen where a percentage counts up from zero to 98.7 while growing from
 * half to full size, above an arrow image and a Continue button. Three remembered state values
 * drive it. A launched effect sets the scale and percentage targets once, and two
 * animateFloatAsState calls tween toward them over one second. After the effect's second delay, a
 * flag enables the button. Padding, font size and arrow height switch on whether the screen is
 * under 700 dp tall.
 */
package com.melvirio.facialanalysis.ui.screens.onboarding

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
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
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melvirio.facialanalysis.R
import com.melvirio.facialanalysis.ui.components.GradientButton
import com.melvirio.facialanalysis.ui.theme.ascensionOrange
import com.melvirio.facialanalysis.ui.theme.ascensionTextPrimary
import com.melvirio.facialanalysis.ui.theme.ascensionTextSecondary
import com.melvirio.facialanalysis.ui.theme.ascensionYellow
import kotlinx.coroutines.delay

@Composable
fun OnboardingScreen9Accuracy(onContinue: () -> Unit) {
    // This holds the target value, not the shown one. The text reads animatedPercentage, which
    // chases this value.
    var percentage by remember { mutableFloatStateOf(0f) }
    // Starting at 0.5 makes the number appear at half size until the effect sets the target to 1.
    var numberScale by remember { mutableFloatStateOf(0.5f) }
    // Held by remember, so this resets to false if the screen leaves composition and returns, and
    // LaunchedEffect(Unit) then replays the whole sequence.
    var animationComplete by remember { mutableStateOf(false) }
    val configuration = LocalConfiguration.current
    // For example, a 640 dp tall screen gets an 88 sp number, a 100 dp arrow and the smaller
    // paddings.
    val isCompact = configuration.screenHeightDp < 700

    // FastOutSlowIn makes the growth slow down as it nears full size.
    val animatedScale by animateFloatAsState(
        targetValue = numberScale,
        animationSpec = tween(durationMillis = 1000, easing = FastOutSlowInEasing),
        label = "numberScale"
    )

    // Linear easing makes the count rise at a constant rate, about 49.4 at 500 ms. "%.1f%%"
    // renders that as "49.4%", using the default locale's decimal separator.
    val animatedPercentage by animateFloatAsState(
        targetValue = percentage,
        animationSpec = tween(durationMillis = 1000, easing = LinearEasing),
        label = "percentage"
    )

    // Start the scale and count-up, then enable the button once they have finished
    LaunchedEffect(Unit) {
        // The first frame shows 0.0% at half size for 100 ms before the targets move.
        delay(100)
        numberScale = 1f
        percentage = 98.7f
        // This 1100 ms wait covers the 1000 ms tweens that started after the first delay. The
        // button therefore enables about 1.2 s after the effect starts. If you change the tween
        // durations, change this delay with them.
        delay(1100)
        animationComplete = true
    }

    // SpaceBetween keeps the title at the top and the button at the bottom. The weighted middle
    // column takes whatever height is left.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 28.dp),
        verticalArrangement = Arrangement.SpaceBetween,
        horizontalAlignment = Alignment.Start
    ) {
        // Title Section
        Column(
            modifier = Modifier.padding(top = if (isCompact) 16.dp else 30.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = "How accurate is our Facial Analysis AI?",
                style = MaterialTheme.typography.headlineLarge,
                color = ascensionTextPrimary
            )

            Spacer(modifier = Modifier.height(12.dp))

            Text(
                text = "Our AI is trained on thousands of faces using our proprietary technology",
                style = MaterialTheme.typography.bodyLarge,
                color = ascensionTextSecondary
            )
        }

        // Percentage Display (with constrained arrow space)
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Percentage with scale animation
            Text(
                text = "%.1f%%".format(animatedPercentage),
                modifier = Modifier.graphicsLayer {
                    // graphicsLayer scaling only changes how the text is drawn, not its measured
                    // size. The growing number therefore never shifts the arrow or the button.
                    scaleX = animatedScale
                    scaleY = animatedScale
                },
                style = MaterialTheme.typography.headlineLarge.copy(
                    brush = Brush.horizontalGradient(
                        colors = listOf(ascensionYellow, ascensionOrange)
                    ),
                    fontSize = if (isCompact) 88.sp else 108.sp,
                    fontWeight = FontWeight.Bold
                )
            )

            // The gap shrinks from 40 dp to 20 dp on compact screens.
            Spacer(modifier = Modifier.height(if (isCompact) 20.dp else 40.dp))

            // Arrow image
            val arrowHeight = if (isCompact) 100.dp else 140.dp
            // The fixed-height Box at 80% of the width bounds the arrow, so it cannot push the
            // button off a short screen.
            Box(
                modifier = Modifier
                    .height(arrowHeight)
                    .fillMaxWidth(0.8f),
                contentAlignment = Alignment.Center
            ) {
                // ContentScale.Fit keeps the drawable's aspect ratio inside the box.
                Image(
                    painter = painterResource(id = R.drawable.accuracy_arrow),
                    contentDescription = "Accuracy Arrow",
                    modifier = Modifier.height(arrowHeight).fillMaxWidth(),
                    contentScale = ContentScale.Fit
                )
            }

        }

        // Continue button (pinned at bottom)
        GradientButton(
            text = "Continue",
            onClick = onContinue,
            modifier = Modifier.padding(bottom = if (isCompact) 24.dp else 40.dp),
            enabled = animationComplete
        )
    }
}
