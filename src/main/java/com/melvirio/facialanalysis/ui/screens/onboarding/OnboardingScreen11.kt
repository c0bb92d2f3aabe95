/*
 * Plays a timed onboarding sequence: one sentence types itself out, then fades away, then a second
 * sentence types out, and finally a Continue button springs up from below. A single LaunchedEffect
 * coroutine drives the whole script by changing the remembered state flags and strings in order.
 * Compose redraws the Text and AnimatedVisibility blocks from that state. The button is the only
 * way forward and passes its click to onContinue.
 */
package com.melvirio.facialanalysis.ui.screens.onboarding

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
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
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.melvirio.facialanalysis.ui.components.GradientButton
import com.melvirio.facialanalysis.ui.theme.ascensionTextPrimary
import kotlinx.coroutines.delay

@Composable
fun OnboardingScreen11(onContinue: () -> Unit) {
    // The text starts empty and grows by one character at a time. It survives recompositions, but
    // if the screen leaves composition the state is lost and the sequence starts again from blank.
    var firstText by remember { mutableStateOf("") }
    var secondText by remember { mutableStateOf("") }
    var showFirstText by remember { mutableStateOf(false) }
    var showSecondText by remember { mutableStateOf(false) }
    var showButton by remember { mutableStateOf(false) }
    // The button starts 100 dp below where it rests. Setting this to 0 lets the spring carry it
    // up, and a damping ratio of 0.5 makes it overshoot and bounce before settling.
    var buttonOffset by remember { mutableFloatStateOf(100f) }
    val animatedButtonOffset by animateFloatAsState(
        targetValue = buttonOffset,
        animationSpec = spring(dampingRatio = 0.5f, stiffness = 200f),
        label = "buttonOffset"
    )

    // The Unit key means this runs once when the screen enters composition and is cancelled when
    // it leaves. Each delay suspends, so the steps run strictly in order.
    LaunchedEffect(Unit) {
        val firstFullText = "You didn't choose your genetics, but you can choose what you do right now to ascend"
        val secondFullText = "Luckily, with recent advancements in science and pharmacology, this has become possible"

        delay(500)

        // First text animation
        showFirstText = true
        // At 50 ms per character, an 80-character sentence takes about 4 seconds to type out.
        for (char in firstFullText) {
            firstText += char
            delay(50)
        }
        delay(2000)
        // Both texts are centered in the same Box, so the first one is hidden and given 500 ms to
        // fade before the second appears in the same spot.
        showFirstText = false

        delay(500)

        // Second text animation
        showSecondText = true
        for (char in secondFullText) {
            secondText += char
            delay(50)
        }

        delay(2000)

        // The button is composed at the 100 dp offset, and the offset then springs to 0 in the
        // same pass.
        showButton = true
        buttonOffset = 0f
    }

    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        AnimatedVisibility(
            visible = showFirstText,
            enter = fadeIn(),
            exit = fadeOut()
        ) {
            Text(
                text = firstText,
                style = MaterialTheme.typography.headlineLarge,
                color = ascensionTextPrimary,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(horizontal = 32.dp)
            )
        }

        AnimatedVisibility(
            visible = showSecondText,
            enter = fadeIn(),
            exit = fadeOut()
        ) {
            Text(
                text = secondText,
                style = MaterialTheme.typography.headlineLarge,
                color = ascensionTextPrimary,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(horizontal = 32.dp)
            )
        }

        if (showButton) {
            // The Column fills the screen with bottom arrangement, which puts the button near the
            // bottom-left, 40 dp above the edge, apart from the centered text.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 28.dp)
                    .offset(y = animatedButtonOffset.dp),
                verticalArrangement = Arrangement.Bottom,
                horizontalAlignment = Alignment.Start
            ) {
                GradientButton(
                    text = "Continue",
                    onClick = onContinue,
                    modifier = Modifier.padding(bottom = 40.dp)
                )
            }
        }
    }
}
