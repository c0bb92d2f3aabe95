/*
 * Shows the first story page: a profile image slides in, two cards count up to the current rating
 * and to the potential of the next tier, and a percentile figure then counts down.
 * Story1CombinedOverview keeps all animated numbers in remembered Compose state. One
 * LaunchedEffect keyed on isActive moves that state in a fixed order: a 200 ms pause, then the
 * reveal, then a one-second linear count of both card values, a 600 ms pause, and a 1.2 s eased
 * percentile countdown. The layout reads the state on each change, and SimpleRatingCard formats
 * each card value to two decimals.
 */
package com.melvirio.facialanalysis.ui.screens.story

import android.graphics.BitmapFactory
import android.util.Log
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melvirio.facialanalysis.R
import com.melvirio.facialanalysis.ui.theme.AscensionOrange
import com.melvirio.facialanalysis.ui.theme.AscensionSurface
import kotlinx.coroutines.delay
import kotlin.math.pow

/**
 * Tag shared by every Log.d call in this file.
 */
private const val TAG = "🎁 Story1"

/**
 * Story 1: combined overview with counting rating, potential and percentile animations.
 */
@Composable
fun Story1CombinedOverview(
    isActive: Boolean,
    rating: String = "MTN",
    ratingNumeric: Int = 6,
    scores: Map<String, Double> = emptyMap()  // not used here
) {
    // Read here in the composable body because a CompositionLocal cannot be read inside the
    // non-composable remember block that decodes the bitmap further down.
    val context = LocalContext.current
    // This sits in the function body rather than in an effect, so it logs again on every
    // recomposition of this scope, not once per story.
    Log.d(TAG, "📱 Story 1 | rating=$rating ($ratingNumeric)")

    // Animation states
    var showContent by remember { mutableStateOf(false) }
    var imageOffsetState by remember { mutableFloatStateOf(-300f) } // Start off-screen
    // The counters start at their animation origins: both card values at 0, and the percentile at
    // 100 because it counts down. They are remembered without keys, so once the animations have
    // finished, a later activation finds both loop conditions already met and skips the counting.
    var ratingValue by remember { mutableFloatStateOf(0f) }
    var potentialValue by remember { mutableFloatStateOf(0f) }
    var percentileValue by remember { mutableFloatStateOf(100f) }
    // Gates the AnimatedVisibility block. It is set only after both card counts have finished.
    var showPercentile by remember { mutableStateOf(false) }
    
    // Keyed on rating alone, so the next tier and its midpoint are recomputed only when the rating
    // string changes; ratingNumeric plays no part.
    val nextTier = remember(rating) {
        // Case is ignored through uppercase(). "SUB-5" and "SUB5" both lead to LTN, and CL maps to
        // itself as the top tier.
        val t = when (rating.uppercase()) {
            "SUB-5", "SUB5" -> "LTN"
            "LTN" -> "MTN"
            "MTN" -> "HTN"
            "HTN" -> "CL"
            "CL"  -> "CL"
            else  -> "MTN"   // CHAD and unknowns -> MTN
        }
        // Each tier maps to a closed float range. Only its two ends are used, to find the midpoint
        // below.
        val range = when (t) {
            "LTN" -> 3.00f..3.99f
            "MTN" -> 4.00f..4.75f
            "HTN" -> 4.76f..5.49f
            "CL"  -> 5.50f..6.00f
            else  -> 4.00f..4.75f
        }
        // Example: rating "MTN" gives t = "HTN" with range 4.76..5.49, so potential is (4.76 +
        // 5.49) / 2 = 5.125; rating "CL" stays "CL" with (5.50 + 6.00) / 2 = 5.75.
        val potential = (range.start + range.endInclusive) / 2f
        Log.d(TAG, "   🎯 Next tier: $t, Range: $range, Midpoint: $potential")
        // first is the label on the potential card and second is the value its counter climbs to.
        Pair(t, potential)
    }
    
    // Percentile target and its colour from the numeric rating
    val targetPercentile = when (ratingNumeric) {
        in 8..10 -> 5f
        // Any ratingNumeric outside 6..10, above or below, falls through to the 50 target.
        7 -> 15f
        6 -> 30f
        else -> 50f
    }
    // The colour is chosen from the target, not from the animated value, so it stays fixed while
    // the number counts down. Each threshold matches one possible target: 5, 15, 30 or 50.
    val percentileColor = when {
        targetPercentile <= 5f -> Color(0xFFFFD84D)
        targetPercentile <= 15f -> Color(0xFFFFCC33)
        targetPercentile <= 30f -> Color(0xFFF2BF40)
        else -> Color(0xFFE6B34D)
    }

    // Image animation (slide in + fade)
    val imageOffset by animateFloatAsState(
        targetValue = if (showContent) 0f else -300f,
        animationSpec = tween(durationMillis = 600, easing = FastOutSlowInEasing),
        label = "imageOffset"
    )
    
    // Start animations when story becomes active
    LaunchedEffect(isActive) {
        // When the key turns false, Compose cancels the running effect and the new one returns at
        // once. Leaving the story therefore stops any animation in progress at its current values.
        if (!isActive) {
            return@LaunchedEffect
        }
        
        Log.d(TAG, "✨ Animations starting - matching iOS EXACTLY...")
        
        // The two 100 ms delays make a 200 ms pause before showContent flips.
        delay(100)
        
        // Start image animation
        imageOffsetState = 0f
        
        delay(100) // total 200ms
        // Flipping this sets both alpha layers straight to 1 and retargets animateFloatAsState
        // from -300 to 0, which starts the 600 ms slide.
        showContent = true
        
        // Rating animations, linear over the duration
        val ratingStartTime = System.currentTimeMillis()
        // Kept as a Float so the Long elapsed time divides to a fractional progress instead of an
        // integer.
        val ratingDuration = 1000f // 1.0 seconds
        
        // Each pass recomputes progress from wall-clock time, so a late frame jumps ahead instead
        // of slowing the count. Progress is capped at 1, so after one second both products equal
        // their targets and the condition fails. If ratingNumeric is 0 or less, only the potential
        // counter moves.
        while (ratingValue < ratingNumeric || potentialValue < nextTier.second) {
            val elapsed = System.currentTimeMillis() - ratingStartTime
            val progress = (elapsed / ratingDuration).coerceAtMost(1f)
            
            // Animate both rating values
            if (ratingValue < ratingNumeric.toFloat()) {
                // Example: with ratingNumeric 6 at 500 ms, the rating card shows 6 × 0.5 = 3.00
                // while a 5.125 potential shows 5.125 × 0.5 ≈ 2.56.
                ratingValue = (ratingNumeric.toFloat() * progress).coerceAtMost(ratingNumeric.toFloat())
            }

            if (potentialValue < nextTier.second) {
                potentialValue = (nextTier.second * progress).coerceAtMost(nextTier.second)
            }
            
            // Each state write here recomposes the cards, giving one visible step per pass.
            delay(16) // ~60 FPS
        }
        
        // Ensure exact final values
        ratingValue = ratingNumeric.toFloat()
        potentialValue = nextTier.second
        
        // Pause between the end of the card counts and the percentile reveal. showPercentile then
        // starts the 500 ms fade-in, which runs alongside the countdown below.
        delay(600)
        showPercentile = true
        
        // Percentile animation 1.2s easeOut
        val percentileStartTime = System.currentTimeMillis()
        val percentileDuration = 1200f // 1.2 seconds
        
        // The formula always counts from 100 regardless of the value it finds. The loop ends once
        // the value is no longer above the target, which happens at progress 1, when eased is 1
        // and the value lands on the target.
        while (percentileValue > targetPercentile) {
            val elapsed = System.currentTimeMillis() - percentileStartTime
            // Power 2.5 front-loads the motion. At 600 ms progress is 0.5 and 0.5^2.5 ≈ 0.177, so
            // eased ≈ 0.823; for target 30 the value is 100 − 70 × 0.823 ≈ 42.4.
            val progress = (elapsed / percentileDuration).coerceAtMost(1f)

            // easeOut with power 2.5
            val eased = 1f - (1f - progress).pow(2.5f)

            // Animate from 100% down to target (counting down)
            percentileValue = 100f - ((100f - targetPercentile) * eased)

            delay(16)
        }
        
        // Ensure exact final value
        percentileValue = targetPercentile
        
        Log.d(TAG, "✅ Story 1 animations complete - iOS match")
    }
    
    // The layout only reads the state the effect writes: showContent drives visibility and the
    // slide, the two counters feed the cards, and showPercentile with percentileValue feeds the
    // bottom block.
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {
        // Vertically centered content
        Column(
            modifier = Modifier
                .fillMaxSize() // Use full screen
                .padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Remembered without keys, so the resource is decoded once when this node enters
            // composition, not on every counting frame. An exception yields null, and
            // decodeResource itself returns null when the resource cannot be decoded; both cases
            // fall back to the person icon.
            val bitmap = remember {
                try {
                    BitmapFactory.decodeResource(context.resources, R.drawable.front_profile)
                } catch (e: Exception) {
                    null
                }
            }
            
            // Profile image
            Box(
                modifier = Modifier
                    .size(160.dp, 210.dp)
                    .offset(y = imageOffset.dp) // slide animation
                    .graphicsLayer {
                        // Alpha jumps from 0 to 1 when showContent flips. Only the vertical offset
                        // is animated, moving the card down from 300 dp above its place.
                        alpha = if (showContent) 1f else 0f
                    }
                    .shadow(
                        elevation = 20.dp,
                        shape = RoundedCornerShape(16.dp),
                        ambientColor = Color(0xFFFFEB3B).copy(alpha = 0.4f),
                        spotColor = AscensionOrange.copy(alpha = 0.3f)
                    )
                    .clip(RoundedCornerShape(16.dp))
                    .background(AscensionSurface)
                    .border(
                        width = 3.dp,
                        brush = Brush.linearGradient(
                            colors = listOf(Color(0xFFFFEB3B), AscensionOrange)
                        ),
                        shape = RoundedCornerShape(16.dp)
                    ),
                contentAlignment = Alignment.Center
            ) {
                if (bitmap != null) {
                    // ContentScale.Crop keeps the aspect ratio without stretching
                    Image(
                        bitmap = bitmap.asImageBitmap(),
                        contentDescription = "Profile",
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop
                    )
                } else {
                    Icon(
                        imageVector = Icons.Filled.Person,
                        contentDescription = null,
                        modifier = Modifier.size(70.dp),

                        tint = Color.White.copy(alpha = 0.8f)
                    )
                }
            }
            
            Spacer(modifier = Modifier.height(30.dp))
            
            // Score cards
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .graphicsLayer {
                        // This uses the same showContent switch as the image, so the cards appear
                        // in the same frame and start counting from 0.00. The accent colour is red
                        // for LTN and SUB-5/SUB5, yellow for MTN and green for HTN, CL and CHAD.
                        // The potential card applies the same map to nextTier.first, which is
                        // always one of the four tiers, so only the rating card can fall to gray.
                        alpha = if (showContent) 1f else 0f
                    },
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Rating card
                SimpleRatingCard(
                    title = "PSL",
                    value = ratingValue,
                    label = rating.uppercase(),
                    color = when(rating.uppercase()) {
                        "LTN" -> Color.Red
                        "SUB-5", "SUB5" -> Color.Red
                        "CL"  -> Color.Green
                        "CHAD" -> Color.Green
                        "HTN" -> Color.Green
                        "MTN" -> Color(0xFFFFEB3B)
                        else -> Color.Gray
                    },
                    modifier = Modifier.weight(1f)
                )
                
                // Potential card
                SimpleRatingCard(
                    title = "POTENTIAL",
                    value = potentialValue,
                    label = nextTier.first,
                    color = when(nextTier.first.uppercase()) {
                        "LTN" -> Color.Red
                        "SUB-5", "SUB5" -> Color.Red
                        "CL"  -> Color.Green
                        "CHAD" -> Color.Green
                        "HTN" -> Color.Green
                        "MTN" -> Color(0xFFFFEB3B)
                        else -> Color.Gray
                    },
                    modifier = Modifier.weight(1f)
                )
            }
            
            // Space between cards and percentile
            Spacer(modifier = Modifier.height(40.dp))
            
            // Percentile display; plain (non-ColumnScope) overload
            androidx.compose.animation.AnimatedVisibility(
                visible = showPercentile,
                enter = fadeIn(animationSpec = tween(durationMillis = 500))
            ) {
                Column(
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // The heading and the number switch together at 50. From 100 down to 50 the
                    // figure is 100 − p under "TOP"; below 50 it is p itself. The shown number
                    // therefore rises from 0.0 to 50.0 and then falls to the target without a
                    // jump. Example: p = 60 reads "TOP 40.0%" and p = 30 reads "30.0%"; a target
                    // of 50 ends on "TOP 50.0%".
                    Text(
                        // Top vs bottom based on percentile
                        text = if (percentileValue >= 50f) "YOU ARE IN THE TOP" else "YOU ARE IN THE",
                        color = Color.White.copy(alpha = 0.9f),
                        style = MaterialTheme.typography.labelMedium.copy(
                            fontWeight = FontWeight.SemiBold,
                            letterSpacing = 2.5.sp
                        )
                    )
                    
                    Row(
                        verticalAlignment = Alignment.Top,
                        horizontalArrangement = Arrangement.spacedBy(5.dp)
                    ) {
                        Text(
                            text = String.format(
                                "%.1f",
                                // When in TOP, show 100 - p
                                if (percentileValue >= 50f) {
                                    100f - percentileValue
                                } else {
                                    percentileValue
                                }
                            ),
                            modifier = Modifier.graphicsLayer {
                                shadowElevation = 15f
                            },
                            color = percentileColor,
                            style = MaterialTheme.typography.displayLarge.copy(
                                fontSize = 85.sp,
                                fontWeight = FontWeight.Black
                            )
                        )
                        
                        // The Row aligns its children to the top, so this 9 dp offset lowers the
                        // smaller % sign beside the 85 sp number.
                        Text(
                            text = "%",
                            modifier = Modifier.offset(y = 9.dp),
                            color = percentileColor,
                            style = MaterialTheme.typography.displaySmall.copy(
                                fontSize = 38.sp,
                                fontWeight = FontWeight.Black
                            )
                        )
                    }
                    
                    Text(
                        text = "PERCENTILE",
                        color = Color.White.copy(alpha = 0.9f),
                        style = MaterialTheme.typography.labelMedium.copy(
                            fontWeight = FontWeight.SemiBold,
                            letterSpacing = 2.5.sp
                        )
                    )
                }
            }
        }
    }
}

/**
 * Rating card with a title, the animated value and a label capsule.
 */
@Composable
fun SimpleRatingCard(
    title: String,
    value: Float,
    label: String,
    color: Color,
    modifier: Modifier = Modifier
) {
    // The caller's modifier comes first, so the weight passed from the Row applies before this
    // card's own shadow, background, border and padding. All three decorations share one 16 dp
    // rounded shape, and the border gradient fades from half to a fifth of the accent colour's
    // alpha. Any value not above zero, NaN included, prints as 0.00; any other value prints with
    // two decimals.
    Column(
        modifier = modifier
            .shadow(
                elevation = 8.dp,
                shape = RoundedCornerShape(16.dp),
            )
            .background(
                Color.White.copy(alpha = 0.06f),
                RoundedCornerShape(16.dp)
            )
            .border(
                width = 2.dp,
                brush = Brush.linearGradient(
                    colors = listOf(color.copy(alpha = 0.5f), color.copy(alpha = 0.2f))
                ),
                shape = RoundedCornerShape(16.dp)
            )
            .padding(horizontal = 10.dp, vertical = 20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // Title text
        Text(
            text = title,
            color = Color.White.copy(alpha = 0.7f),
            style = MaterialTheme.typography.labelSmall.copy(
                fontWeight = FontWeight.Bold,
                letterSpacing = 2.5.sp
            )
        )
        
        // Value text, 2 decimal places
        Text(
            text = if (value > 0) "%.2f".format(value) else "0.00",
            modifier = Modifier
                .height(70.dp)
                .graphicsLayer {
                    shadowElevation = 15f
                },
            color = color,
            style = MaterialTheme.typography.displayLarge.copy(
                fontSize = 52.sp,
                fontWeight = FontWeight.Black
            )
        )
        
        // Label capsule
        Text(
            text = label,
            modifier = Modifier
                .background(
                    color.copy(alpha = 0.2f),
                    CircleShape
                )
                .border(
                    width = 2.dp,
                    color = color,
                    shape = CircleShape
                )
                .padding(horizontal = 14.dp, vertical = 5.dp),
            color = Color.White,
            style = MaterialTheme.typography.bodyMedium.copy(
                fontWeight = FontWeight.Bold
            )
        )
    }
}
