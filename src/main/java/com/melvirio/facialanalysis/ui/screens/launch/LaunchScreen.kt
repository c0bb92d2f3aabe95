/*
 * Plays an intro sequence: a muted, looping video fills the screen while a title and then a
 * subtitle type themselves out, after which both are blurred and a terms card slides up over them.
 * LaunchScreen drives the timing from one coroutine that writes three state values, and
 * composition reacts to those values. BoomerangVideoPlayer builds a TextureView whose
 * BoomerangSurfaceListener creates the MediaPlayer once the surface exists and releases it when
 * the surface is destroyed. The player is shared through an AtomicReference with the view's layout
 * listener, so the center-crop transform is reapplied after video size, surface size or layout
 * changes. TOSCard tracks the scroll position and calls the completion callback only once the
 * terms have been scrolled to the end.
 */
package com.melvirio.facialanalysis.ui.screens.launch

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Description
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melvirio.facialanalysis.ui.theme.AscensionOrange
import com.melvirio.facialanalysis.ui.theme.AscensionTextPrimary
import com.melvirio.facialanalysis.ui.theme.AscensionYellow
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.delay

/**
 * Root of the launch flow; onComplete is handed straight to the terms card and is the only way
 * this screen reports that it is finished.
 */
@Composable
fun LaunchScreen(
    onComplete: () -> Unit
) {
    // Starts empty and grows one character at a time from the effect below, so the first frame
    // shows no text at all.
    var titleText by remember { mutableStateOf("") }
    var subtitleText by remember { mutableStateOf("") }
    // Flipping this to true both blurs the text column and reveals the card, so those two changes
    // always happen together.
    var showTOSCard by remember { mutableStateOf(false) }
    
    // Typing animation effect
    LaunchedEffect(Unit) {
        // Keyed on Unit, so the sequence runs once while the screen stays in composition and is
        // not restarted by recomposition. Total time before the card appears is 500 + 9×100 + 500
        // + 12×150 + 3000 = 6700 ms.
        delay(500) // Initial delay
        
        // Type title character by character
        val fullTitle = "Ascension"
        // substring(0, i + 1) yields the prefix up to index i, so i = 0 shows "A" and the last
        // index shows the whole word.
        for (i in fullTitle.indices) {
            delay(100) // 100ms per character
            titleText = fullTitle.substring(0, i + 1)
        }
        
        delay(500) // Pause before subtitle
        
        // Type subtitle character by character
        val fullSubtitle = "Stop Coping."
        // The subtitle starts only after the whole title has typed out, because both loops run in
        // sequence inside the same coroutine.
        for (i in fullSubtitle.indices) {
            delay(150) // 150ms per character (slightly slower for subtitle)
            subtitleText = fullSubtitle.substring(0, i + 1)
        }
        
        // The video keeps looping behind the finished text during this pause.
        delay(3000) // 3 seconds of boomerang loop before showing card
        showTOSCard = true
    }
    
    // Children are drawn in order, so the video is at the bottom, the text sits above it and the
    // card is drawn on top of both.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
    ) {
        // Video Background
        BoomerangVideoPlayer(
            modifier = Modifier.fillMaxSize()
        )
        
        // Title and subtitle, blurred when card is shown
        Column(
            modifier = Modifier
                .fillMaxSize()
                .blur(if (showTOSCard) 8.dp else 0.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            // App Name (with typing animation)
            Text(
                text = titleText,
                fontSize = 42.sp,
                fontWeight = FontWeight.Bold,
                color = Color.White,
                letterSpacing = 2.sp
            )
            
            Spacer(modifier = Modifier.height(10.dp))
            
            // Tagline (with typing animation)
                Text(
                text = subtitleText,
                    style = MaterialTheme.typography.headlineSmall,
                    color = Color.White.copy(alpha = 0.9f)
                )
            }
        
        // TOS Card - centered with slide up animation
        AnimatedVisibility(
            visible = showTOSCard,
            modifier = Modifier.align(Alignment.Center),
            enter = slideInVertically(
                initialOffsetY = { it }
            ) + fadeIn()
        ) {
            // The card receives onComplete directly, so completion depends only on the card's own
            // scroll gate.
            TOSCard(onAcknowledge = onComplete)
        }
    }
}

/**
 * Hosts a platform TextureView inside Compose. A TextureView lets a transform matrix be applied to
 * the video, which the center-crop relies on.
 */
@Composable
fun BoomerangVideoPlayer(
    modifier: Modifier = Modifier
) {
    val context = androidx.compose.ui.platform.LocalContext.current
    
        // The factory runs once when the view is created, so the shared player reference and both
        // listeners exist for the life of that view.
        androidx.compose.ui.viewinterop.AndroidView(
        factory = { ctx ->
            val mediaPlayerRef = AtomicReference<android.media.MediaPlayer?>()
            
            // Create TextureView for proper scaling
            val textureView = android.view.TextureView(ctx).apply {
                layoutParams = android.view.ViewGroup.LayoutParams(
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT
                )
                
                // Add layout listener to apply center-crop when view size is known
                addOnLayoutChangeListener { _, left, top, right, bottom, _, _, _, _ ->
                    if (right > left && bottom > top) {
                        // View has size, apply center-crop if MediaPlayer has video dimensions
                        val mp = mediaPlayerRef.get()
                        // videoWidth and videoHeight stay 0 until the player knows the stream
                        // size. A layout that happens earlier is skipped here, and the
                        // size-changed and prepared callbacks apply the crop later.
                        if (mp != null && mp.videoWidth > 0 && mp.videoHeight > 0) {
                            applyCenterCropLaunch(this, mp.videoWidth, mp.videoHeight)
                        }
                    }
                }
            }
            
            textureView.apply {
                // The listener gets the same reference as the layout listener above, so whichever
                // event comes last sees the current player.
                surfaceTextureListener = BoomerangSurfaceListener(ctx, mediaPlayerRef, textureView)
            }
        },
        modifier = modifier
    )
}

/**
 * A TextureView stretches the video to fill the whole view. This matrix undoes that stretch and
 * scales the frame so it covers the view while keeping its aspect ratio, with the overflow cut
 * evenly from both sides.
 */
private fun applyCenterCropLaunch(textureView: android.view.TextureView, videoW: Int, videoH: Int) {
    val viewW = textureView.width
    val viewH = textureView.height
    // Returns without changing anything when the view is not laid out yet or the video size is
    // unknown. Callers invoke this again on later layout and size events.
    if (videoW <= 0 || videoH <= 0 || viewW <= 0 || viewH <= 0) return
    
    val videoAspect = videoW.toFloat() / videoH.toFloat()
    val viewAspect = viewW.toFloat() / viewH.toFloat()
    
    // When the video is relatively wider than the view, heights are matched and the sides
    // overflow; otherwise widths are matched and the top and bottom overflow.
    val scale = if (videoAspect > viewAspect) {
        viewH.toFloat() / videoH.toFloat()
    } else {
        viewW.toFloat() / videoW.toFloat()
    }
    
    val matrix = android.graphics.Matrix().apply {
        // Example: video 1080×1920 in a 1080×2400 view. The video aspect 0.5625 is larger than the
        // view aspect 0.45, so scale = 2400/1920 = 1.25, sx = 1.25, sy = 1.0. The frame becomes
        // 1350 px wide, and 135 px are cropped on each side.
        val sx = (scale * videoW) / viewW
        val sy = (scale * videoH) / viewH
        // Pivoting at the view center keeps the crop symmetric. Without a pivot, scaling would
        // grow the image from the top-left corner.
        postScale(sx, sy, viewW / 2f, viewH / 2f)
    }
    
    textureView.setTransform(matrix)
}

/**
 * Terms card whose Continue button stays disabled until the scrollable text has reached its end.
 */
@Composable
fun TOSCard(
    onAcknowledge: () -> Unit
) {
    val scrollState = rememberScrollState()
    var hasScrolledToBottom by remember { mutableStateOf(false) }
    
    // Responsive sizing: smaller cards/buttons for smaller screens
    val configuration = LocalConfiguration.current
    val screenHeight = configuration.screenHeightDp
    // Screens shorter than 700 dp get a taller card fraction and tighter padding, which leaves
    // more height for the text and the button.
    val isSmallScreen = screenHeight < 700
    val cardHeightFraction = if (isSmallScreen) 0.8f else 0.75f
    
    // Check if scrolled to bottom
    LaunchedEffect(scrollState.value, scrollState.maxValue) {
        // Counts as the bottom within 10 px of the maximum scroll. If the text fits without
        // scrolling, maxValue is 0 and 0 >= -10 is true, so the button is enabled at once.
        // Scrolling back up sets the flag false again, since the effect reruns whenever either key
        // changes.
        hasScrolledToBottom = scrollState.value >= scrollState.maxValue - 10
    }
    
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .fillMaxHeight(cardHeightFraction)
            .padding(horizontal = if (isSmallScreen) 20.dp else 28.dp, vertical = 0.dp)
            .border(
                width = 2.dp,
                brush = Brush.horizontalGradient(
                    colors = listOf(AscensionYellow, AscensionOrange)
                ),
                shape = RoundedCornerShape(24.dp)
            ),
        shape = RoundedCornerShape(24.dp),
        colors = CardDefaults.cardColors(
            containerColor = Color.Black.copy(alpha = 0.95f)
        )
    ) {
        // The header, the weighted body box, the spacer and the button are stacked here. Because
        // the body takes weight(1f), only the terms text shrinks when height is short.
        Column(
            modifier = Modifier
                .fillMaxSize()
        ) {
            // Header with icon
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp, vertical = if (isSmallScreen) 14.dp else 18.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // contentDescription is null, so accessibility services skip the icon and read
                // only the heading text beside it.
                Icon(
                    imageVector = Icons.Filled.Description,
                    contentDescription = null,
                    modifier = Modifier.size(24.dp),
                    tint = AscensionYellow
                )
                Text(
                    text = "Terms & Privacy",
                    style = MaterialTheme.typography.titleLarge.copy(
                        fontWeight = FontWeight.Bold
                    ),
                    color = AscensionTextPrimary
                )
            }
            
                // Body container with scroll
            // takes the remaining height so the CTA stays visible on small screens
            Box(
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = 20.dp)
                    .background(
                        color = Color.White.copy(alpha = 0.05f),
                        shape = RoundedCornerShape(12.dp)
                    ),
                contentAlignment = Alignment.TopStart
            ) {
                // Scrollable content
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .verticalScroll(scrollState)
                        .padding(horizontal = 18.dp, vertical = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // trimIndent strips the common leading indentation from the raw string, so the
                    // text is laid out flush left inside the scroll area.
                    Text(
                        text = """
Terms of Service & Privacy Policy

Welcome to Ascension. By using this app, you agree to the following terms and conditions.

1. Acceptance of Terms
By accessing and using Ascension, you acknowledge that you have read, understood, and agree to be bound by these terms and conditions.

2. Educational Purpose Only
Ascension is designed strictly for educational and informational purposes. The content, analysis, and recommendations provided within the app are not medical advice and should not be used as a substitute for professional medical consultation, diagnosis, or treatment.

3. User Responsibility
By continuing to use Ascension, you acknowledge and accept full responsibility for any actions or decisions you take based on the information provided by the app. Ascension, its creators, and affiliates assume no liability for any outcomes, direct or indirect, resulting from your use of the app or its content.

4. Use License
Permission is granted to temporarily download one copy of the materials on Ascension's app for personal, non-commercial, transitory viewing only.

5. Disclaimer
The materials on Ascension's app are provided on an "as is" basis. Ascension makes no warranties, expressed or implied, and hereby disclaims and negates all other warranties, including but not limited to implied warranties of merchantability, fitness for a particular purpose, or non-infringement of intellectual property or other rights.

6. Limitations
In no event shall Ascension or its suppliers be liable for any damages (including, without limitation, damages for loss of data or profit, or due to business interruption) arising from the use or inability to use the materials or information provided on the app.

7. Privacy Policy
We respect your privacy and are committed to protecting your personal information. We collect minimal data necessary to provide our services. Your facial analysis data is stored securely and is never shared with third parties without your explicit consent.

8. Data Collection
We may collect the following information: facial measurements, age, gender, and usage analytics. This data is used solely to improve our service and provide you with accurate results. You can request deletion of your data at any time.

9. Medical Disclaimer
Ascension does not provide medical advice, diagnosis, or treatment. All information and suggestions are provided for educational and informational purposes only. Always consult a qualified healthcare professional before making any decisions related to your health, fitness, or supplement use.

10. Changes to Terms
We reserve the right to update or modify these terms at any time without prior notice. Continued use of the app following such changes constitutes your acceptance of the new terms.

By continuing, you confirm that you have read, understood, and agree to these Terms of Service and Privacy Policy, and that you assume full responsibility for your actions and decisions while using Ascension.
                        """.trimIndent(),
                        color = Color.White.copy(alpha = 0.85f),
                        lineHeight = 21.sp,
                        style = MaterialTheme.typography.bodyMedium
                    )
                    // Together with the column's 12 dp spacing, this leaves 24 dp of blank space
                    // below the last paragraph, and reaching the bottom includes that space.
                    Spacer(modifier = Modifier.height(12.dp))
                }
            }
            
            // The spacer is smaller on small screens, in step with the other reduced paddings.
            Spacer(modifier = Modifier.height(if (isSmallScreen) 8.dp else 12.dp))
            
            // CTA button, only acknowledges once scrolled to the bottom
                        Button(
                            onClick = {
                                if (hasScrolledToBottom) onAcknowledge()
                            },
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(
                                    horizontal = 20.dp,
                                    vertical = if (isSmallScreen) 10.dp else 16.dp
                                ),
                            enabled = hasScrolledToBottom,
                            shape = RoundedCornerShape(12.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = Color.Transparent,
                                disabledContainerColor = Color.Transparent
                            ),
                            contentPadding = PaddingValues(0.dp) // Remove default padding to use our own
                        ) {
                // The button's container is transparent and its content padding is zero, so this
                // content draws the visible gradient and fills the whole button. The onClick check
                // repeats the enabled flag as a guard on the same state.
                TOSCardButtonContent(enabled = hasScrolledToBottom)
            }
        }
    }
}

/**
 * Label of the terms card's button: "Continue" on the yellow to orange gradient, dimmed until the
 * terms have been scrolled to the end.
 */
@Composable
fun TOSCardButtonContent(enabled: Boolean) {
    // Dims the gradient through the background alpha instead of swapping colors, so the disabled
    // button keeps its yellow to orange look at 35% opacity.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(52.dp)
            .background(
                brush = Brush.horizontalGradient(
                    colors = listOf(AscensionYellow, AscensionOrange)
                ),
                shape = RoundedCornerShape(12.dp),
                alpha = if (enabled) 1f else 0.35f
            ),
        contentAlignment = Alignment.Center
    ) {
        // Label opacity falls to 0.5 when disabled, separate from the 0.35 alpha applied to the
        // gradient behind it.
        Text(
            text = "Continue",
            fontSize = 17.sp,
            fontWeight = FontWeight.Bold,
            color = Color.Black.copy(alpha = if (enabled) 1f else 0.5f)
        )
    }
}

/**
 * Plays R.raw.intro muted and looping on the TextureView's surface and keeps it center-cropped.
 * The player is published through mediaPlayerRef so the view's layout listener can crop too.
 */
class BoomerangSurfaceListener(
    private val ctx: android.content.Context,
    private val mediaPlayerRef: AtomicReference<android.media.MediaPlayer?>,
    private val textureView: android.view.TextureView
) : android.view.TextureView.SurfaceTextureListener {

    /**
     * Runs when the TextureView's surface becomes usable. The player is created only at this point
     * because it needs a Surface to render into.
     */
    override fun onSurfaceTextureAvailable(st: android.graphics.SurfaceTexture, w: Int, h: Int) {
        try {
            val mp = android.media.MediaPlayer()
            // Wraps the view's SurfaceTexture so decoded frames are drawn into this TextureView.
            mp.setSurface(android.view.Surface(st))

            val afd = ctx.resources.openRawResourceFd(com.melvirio.facialanalysis.R.raw.intro)
            mp.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
            // The player does not need the resource descriptor kept open once setDataSource has
            // returned, so it is closed right away.
            afd.close()

            mp.setVolume(0f, 0f)
            mp.isLooping = true

            // Re-crops whenever the stream reports a size, which covers streams whose dimensions
            // are known only after decoding begins.
            mp.setOnVideoSizeChangedListener { _, vw, vh ->
                applyCenterCropLaunch(textureView, vw, vh)
            }
            // Starts playback and applies the crop as soon as preparation finishes, because the
            // video dimensions are known by then.
            mp.setOnPreparedListener { prepared ->
                prepared.start()
                applyCenterCropLaunch(textureView, prepared.videoWidth, prepared.videoHeight)
            }
            // prepareAsync returns immediately; playback begins later from the prepared callback
            // above.
            mp.prepareAsync()
            // Published only after setup succeeds, so the layout and size-change paths see the
            // player only once it has been configured.
            mediaPlayerRef.set(mp)
        } catch (e: Exception) {
            android.util.Log.e("AscensionDebug", "Launch video setup failed: ${e.message}")
        }
    }

    /**
     * A surface size change alters the view dimensions used by the crop, so the transform is
     * recomputed whenever the video size is already known.
     */
    override fun onSurfaceTextureSizeChanged(st: android.graphics.SurfaceTexture, w: Int, h: Int) {
        val mp = mediaPlayerRef.get() ?: return
        if (mp.videoWidth > 0 && mp.videoHeight > 0) {
            applyCenterCropLaunch(textureView, mp.videoWidth, mp.videoHeight)
        }
    }

    /**
     * Releasing the player and clearing the reference keeps the layout listener from reaching a
     * released player. Returning true lets the TextureView release the SurfaceTexture itself.
     */
    override fun onSurfaceTextureDestroyed(st: android.graphics.SurfaceTexture): Boolean {
        mediaPlayerRef.get()?.release()
        mediaPlayerRef.set(null)
        return true
    }

    /**
     * Fires on every new frame; nothing needs to happen per frame.
     */
    override fun onSurfaceTextureUpdated(st: android.graphics.SurfaceTexture) {}
}
