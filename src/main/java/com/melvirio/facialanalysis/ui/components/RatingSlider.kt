/*
 * Shows a horizontal rating picker: a header displays the selected rating string and an optional
 * coloured label, and a track below turns horizontal drags into rating indices. The caller owns
 * the selection, so drags only report new indices through onIndexChanged, and nothing moves until
 * the caller passes a changed selectedIndex back in. That index drives both the header text and an
 * animated fraction that the canvas uses to size the fill and place the thumb. selectedIndex must
 * be a valid index into ratings, because the header reads ratings[selectedIndex] directly.
 */
package com.melvirio.facialanalysis.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import com.melvirio.facialanalysis.ui.theme.ascensionOrange
import com.melvirio.facialanalysis.ui.theme.ascensionTextPrimary
import com.melvirio.facialanalysis.ui.theme.ascensionYellow
import kotlin.math.roundToInt

@Composable
fun RatingSlider(
    ratings: List<String>,
    selectedIndex: Int,
    onIndexChanged: (Int) -> Unit,
    labels: Map<Int, Pair<String, Color>> = emptyMap(), // index → (label, color)
    modifier: Modifier = Modifier
) {
    // Holds the finger's x position within the track in pixels. It is set to the touch-down point
    // and then moved by each drag delta, so it tracks where the finger is on the track rather than
    // how far it has travelled.
    val dragOffset = remember { mutableFloatStateOf(0f) }

    // The drag handler outlives recompositions, so it reads the latest selection from here
    val currentIndex by rememberUpdatedState(selectedIndex)

    // Fraction of the track that is filled, from 0 to 1. With 5 ratings and index 2, the target is
    // 2 / 4 = 0.5. A damping ratio below 1 lets the spring overshoot slightly before it settles.
    val progress by animateFloatAsState(
        targetValue = selectedIndex.toFloat() / (ratings.size - 1),
        animationSpec = spring(
            dampingRatio = 0.7f,
            stiffness = 200f
        ),
        label = "slider_progress"
    )

    Column(modifier = modifier, horizontalAlignment = Alignment.CenterHorizontally) {

        // Selected value + label
        Column(
            modifier = Modifier.fillMaxWidth().height(80.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = ratings[selectedIndex],
                color = ascensionTextPrimary,
                style = MaterialTheme.typography.titleLarge
            )
            // The label text and its spacer appear only when the map has an entry for the current
            // index.
            labels[selectedIndex]?.let { (text, color) ->
                Spacer(Modifier.height(8.dp))
                Text(
                    text = text,
                    color = color,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }

        Spacer(Modifier.height(16.dp))

        // Track
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(32.dp)
                .pointerInput(Unit) {
                    // The Unit key keeps this gesture block running across recompositions instead
                    // of restarting it, which is why the selection is read through currentIndex.
                    detectHorizontalDragGestures(
                        onDragStart = { offset ->
                            dragOffset.floatValue = offset.x
                        },
                        onHorizontalDrag = { change, dragAmount ->
                            dragOffset.floatValue += dragAmount
                            val newIndex = ((dragOffset.floatValue / size.width) *
                                    (ratings.size - 1))
                                .coerceIn(0f, (ratings.size - 1).toFloat())
                                .roundToInt()
                            if (newIndex != currentIndex) onIndexChanged(newIndex)
                        }
                    )
                }
        ) {
            Canvas(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(8.dp)
                    .align(Alignment.Center)
            ) {
                // The thumb centre sits at fillWidth, so at progress 0 or 1 half of the thumb lies
                // past the track's end. Using half the height as the corner radius gives the track
                // and the fill fully rounded ends.
                val trackWidth = size.width
                val trackHeight = size.height
                val thumbRadius = 16.dp.toPx()
                val fillWidth = trackWidth * progress
                val centerY = trackHeight / 2f

                // Track background
                drawRoundRect(
                    color = Color.White.copy(alpha = 0.15f),
                    topLeft = Offset(0f, 0f),
                    size = androidx.compose.ui.geometry.Size(trackWidth, trackHeight),
                    cornerRadius = CornerRadius(centerY, centerY)
                )

                // Fill gradient
                drawRoundRect(
                    brush = Brush.horizontalGradient(
                        colors = listOf(ascensionYellow, ascensionOrange),
                        startX = 0f,
                        endX = fillWidth
                    ),
                    topLeft = Offset(0f, 0f),
                    size = androidx.compose.ui.geometry.Size(fillWidth, trackHeight),
                    cornerRadius = CornerRadius(centerY, centerY)
                )

                // Thumb
                drawCircle(
                    color = Color.White.copy(alpha = 0.3f),
                    radius = thumbRadius + 2.dp.toPx(),
                    center = Offset(fillWidth, centerY)
                )
                // The translucent circle drawn just before this one is 2dp larger, which leaves a
                // faint ring around this gradient thumb.
                drawCircle(
                    brush = Brush.radialGradient(
                        colors = listOf(ascensionYellow, ascensionOrange)
                    ),
                    radius = thumbRadius,
                    center = Offset(fillWidth, centerY)
                )
            }
        }
    }
}
