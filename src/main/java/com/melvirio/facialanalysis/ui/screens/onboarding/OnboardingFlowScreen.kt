package com.melvirio.facialanalysis.ui.screens.onboarding

import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.util.Log
import android.view.Surface
import android.view.TextureView
import android.view.ViewGroup
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.melvirio.facialanalysis.R
import com.melvirio.facialanalysis.data.models.ScanDataHolder
import com.melvirio.facialanalysis.ui.components.CustomProgressBar
import com.melvirio.facialanalysis.ui.theme.ascensionBackground

// Applies center-crop transform to the TextureView at runtime.
// TextureView stretches the video to fill the view — we use this matrix to scale
// the video so it fills the screen without distortion, cropping what overflows on all sides.
private fun applyCenterCrop(textureView: TextureView, videoW: Int, videoH: Int) {
    val vw = textureView.width
    val vh = textureView.height
    // Bails out before layout or before the video size is known, which also keeps the divisions
    // below from hitting zero.
    if (videoW <= 0 || videoH <= 0 || vw <= 0 || vh <= 0) return

    val scaleX = vw.toFloat() / videoW
    val scaleY = vh.toFloat() / videoH
    val scale = maxOf(scaleX, scaleY) // take the larger scale to guarantee full fill

    val matrix = Matrix()
    // The default transform already stretches the video to (scaleX, scaleY), so this matrix only
    // multiplies each axis up to the common scale. For example, a 1080x1920 view with 1920x1080
    // video gives scaleX 0.5625 and scaleY 1.78, so x is multiplied by about 3.16 and y by 1.
    // Pivoting on the view center crops both sides equally.
    matrix.setScale(scale / scaleX, scale / scaleY, vw / 2f, vh / 2f)
    textureView.setTransform(matrix)
}

@Composable
fun OnboardingFlowScreen(
    onComplete: () -> Unit,
    onRedeemSuccess: () -> Unit = onComplete,
    onAnalysisComplete: (faceUrl: String, score: Int, subScores: Map<String, Double>) -> Unit = { _, _, _ -> }
) {
    // remember keeps the step across recomposition but not across activity recreation, where it
    // restarts at 0.
    var currentStep by remember { mutableIntStateOf(0) }
    val context = LocalContext.current
    val screenHeightDp = LocalConfiguration.current.screenHeightDp
    // Below 700 dp of height, the progress bar uses smaller top and bottom padding.
    val isSmallScreen = screenHeightDp < 700

    Box(modifier = Modifier
        .fillMaxSize()
        .background(ascensionBackground),
        contentAlignment = Alignment.TopStart
    ) {

        // ── Background video ──────────────────────────────────────────────
        // TextureView lets us apply a center-crop transform so the video
        // fills all four edges with no stretching.
        AndroidView(factory = { ctx ->
            var mediaPlayer: MediaPlayer? = null
            val textureView = TextureView(ctx)
            textureView.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )

            // Re-apply crop whenever this view's own layout changes
            textureView.addOnLayoutChangeListener { _, left, top, right, bottom, _, _, _, _ ->
                if (right > left && bottom > top) {
                    val mp = mediaPlayer
                    if (mp != null && mp.videoWidth > 0 && mp.videoHeight > 0) {
                        applyCenterCrop(textureView, mp.videoWidth, mp.videoHeight)
                    }
                }
            }

            textureView.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
                // mediaPlayer is assigned only after setup succeeds. If anything throws, it stays
                // null and every crop path below does nothing.
                override fun onSurfaceTextureAvailable(st: SurfaceTexture, w: Int, h: Int) {
                    try {
                        val mp = MediaPlayer()
                        mp.setSurface(Surface(st))

                        val afd = ctx.resources.openRawResourceFd(R.raw.intro)
                        mp.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
                        // The descriptor may be closed once setDataSource has returned.
                        afd.close()

                        mp.setVolume(0f, 0f)       // muted — silent background video
                        mp.isLooping = true

                        // Re-apply crop whenever the video size changes
                        // The crop is applied from several callbacks because view size and video
                        // size arrive in no fixed order. Whichever arrives last with both sizes
                        // known sets the final transform. A 0x0 size report is ignored by
                        // applyCenterCrop.
                        mp.setOnVideoSizeChangedListener { _, vw, vh ->
                            applyCenterCrop(textureView, vw, vh)
                        }

                        mp.setOnPreparedListener { prepared ->
                            prepared.start()
                            // Apply again once the video is prepared
                            applyCenterCrop(textureView, prepared.videoWidth, prepared.videoHeight)
                        }
                        // The player starts only in the prepared callback, so it never plays
                        // before it has a data source and size.
                        mp.prepareAsync()  // non-blocking prepare
                        mediaPlayer = mp

                    } catch (e: Exception) {
                        Log.e("TheMonkey", "Video setup failed: ${e.message}")
                    }
                }

                override fun onSurfaceTextureSizeChanged(st: SurfaceTexture, w: Int, h: Int) {
                    // Re-apply crop when the TextureView resizes
                    val mp = mediaPlayer ?: return
                    if (mp.videoWidth > 0 && mp.videoHeight > 0) {
                        applyCenterCrop(textureView, mp.videoWidth, mp.videoHeight)
                    }
                }

                override fun onSurfaceTextureDestroyed(st: SurfaceTexture): Boolean {
                    // Returning true lets the system release the SurfaceTexture
                    mediaPlayer?.release()
                    // Clearing the reference stops the layout listener from touching a released
                    // player.
                    mediaPlayer = null
                    return true
                }

                override fun onSurfaceTextureUpdated(st: SurfaceTexture) {}
            }
            textureView
        }, modifier = Modifier.fillMaxSize())

        // Dark overlay over the video
        Box(modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.5f)))

        // ── Step routing ─────────────────────────────────────────────────
        if (currentStep == 5) {
            // Step 5 is full-screen, without the progress bar.
            // It overlays directly on the background video.
            OnboardingScreen6(
                onNext = { currentStep++ },
                onBitmaps = { front, side ->
                    // Store captured photos in the shared holder
                    ScanDataHolder.frontBitmap = front
                    ScanDataHolder.sideBitmap  = side
                }
            )
        } else {
            // Steps 0–4, 6–13 share a consistent layout:
            // Progress bar sits at the top (progress fraction = (currentStep + 1) / 15)
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .statusBarsPadding()
                    .navigationBarsPadding(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Progress bar is shown for steps below 10
                if (currentStep < 10) {
                    // The bar never fills. At step 9, the last one shown, it reaches 10/15, about
                    // 0.67.
                    CustomProgressBar(
                        progress = (currentStep + 1).toFloat() / 15f,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 28.dp)
                            .padding(top = if (isSmallScreen) 24.dp else 48.dp, bottom = if (isSmallScreen) 12.dp else 20.dp)
                    )
                }

                // AnimatedContent slides screens horizontally between steps
                AnimatedContent(
                    targetState = currentStep,
                    transitionSpec = {
                        // New screen slides in from the right, old one slides out to the left
                        slideInHorizontally { width -> width } togetherWith
                                slideOutHorizontally { width -> -width }
                    }, label = "onboarding_step"
                ) { step ->
                    // Note the skip of case 5 — handled by the if/else above.
                    // Each case is the individual onboarding screen composable.
                    when (step) {
                        0 -> OnboardingScreen1(onContinue = { currentStep++ })
                        1 -> OnboardingScreen2(onContinue = { currentStep++ })
                        2 -> OnboardingScreen3(onContinue = { currentStep++ })
                        3 -> OnboardingScreen4(onNext = { currentStep++ })
                        4 -> OnboardingScreen5(onContinue = { currentStep++ })
                        6 -> OnboardingScreen7(onNext = { currentStep++ })
                        7 -> OnboardingScreen9Accuracy(onContinue = { currentStep++ })
                        8 -> OnboardingScreen8(onContinue = { currentStep++ })
                        9 -> OnboardingScreen9Potential(onContinue = { currentStep++ })

                        // Progress bar is hidden from step 10 on
                        10 -> OnboardingScreen10(onContinue = { currentStep++ })

                        11 -> OnboardingScreen11(onContinue = { currentStep++ })

                        // Analysis results are forwarded unchanged to the caller.
                        12 -> OnboardingScreen12(
                            onContinue = { currentStep++ },
                            onAnalysisComplete = onAnalysisComplete
                        )

                        // Step 13 is the redeem screen
                        13 -> OnboardingScreen13(
                            onContinue = { currentStep++ },
                            onRedeem = onRedeemSuccess
                        )

                        // Safety fallback — if currentStep somehow exceeds 13,
                        // complete the flow rather than showing a blank screen
                        else -> LaunchedEffect(Unit) {
                            onComplete()
                        }
                    }
                }
            }
        }
    }
}
