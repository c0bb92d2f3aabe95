/*
 * Builds an onboarding screen that reveals a preview of results one section at a time, then offers
 * a continue action and an invite-code bottom sheet for sharing and redeeming. OnboardingScreen13
 * owns the shared state: a set of revealed section ids that a timed effect fills in, a flag that
 * controls whether the sheet is shown, and an invite code read once from shared preferences. The
 * list rows come from onboardingScreen13Items, which passes that id set, or a snapshot of it, to
 * every section. RatingCard and BenefitPill are visual building blocks. InviteBottomSheetContent
 * handles copying, sharing and the redemption check, and keeps its own loading and error state.
 */
package com.melvirio.facialanalysis.ui.screens.onboarding

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.LocalActivity
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melvirio.facialanalysis.ui.components.GradientButton
import com.melvirio.facialanalysis.ui.theme.AscensionOrange
import com.melvirio.facialanalysis.ui.theme.AscensionTextPrimary
import com.melvirio.facialanalysis.ui.theme.AscensionTextSecondary
import com.melvirio.facialanalysis.ui.theme.AscensionYellow
import kotlinx.coroutines.launch

/**
 * onRedeem defaults to onContinue, so when a caller passes only onContinue, the sheet's redeem
 * path and the continue path run the same callback.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun OnboardingScreen13(
    onContinue: () -> Unit,
    onRedeem: () -> Unit = onContinue
) {
    // The order of this list sets the reveal order, because the effect below adds the ids one by
    // one in this sequence. The list holds nine ids.
    val allSections = remember {
        listOf("title", "ratings", "percentile", "stars", "benefits", "metrics-title", "metrics", "learning", "improvements")
    }
    // The set starts empty, so nothing is revealed on the first frame. Each change assigns a new
    // immutable set, and the state only sees a changed value because the whole set is replaced.
    val visibleSections = remember { mutableStateOf(setOf<String>()) }
    // Nothing in this file sets this flag to true. The state object is passed to
    // OnboardingContinueButton, and the sheet below sets it back to false on dismiss.
    val showInviteSheet = remember { mutableStateOf(false) }
    // Load or create the invite code once from prefs
    val context = LocalContext.current
    // remember has no keys, so the preferences are read only when the screen enters composition.
    // The code then stays fixed while the screen is shown, even across recompositions.
    val inviteCode = remember {
        val sp = context.getSharedPreferences("ascension_prefs", Context.MODE_PRIVATE)
        com.melvirio.facialanalysis.data.supabase.InviteCodeManager.loadOrCreateInviteCode(sp)
    }

    // Gradient highlight entries (color chips, varied alpha)
    val gradientHighlights = listOf(
        "Gain more confidence daily" to AscensionYellow.copy(alpha = 0.20f),
        "Fix your insecurities fast" to AscensionOrange.copy(alpha = 0.20f),
        "Improve social opportunities" to AscensionYellow.copy(alpha = 0.15f),
        "Increase your presence now" to AscensionOrange.copy(alpha = 0.15f),
        "Mog your friends" to AscensionYellow.copy(alpha = 0.25f),
        "Increase dating success rate" to AscensionOrange.copy(alpha = 0.25f),
        "Enhance facial aesthetics" to AscensionYellow.copy(alpha = 0.18f),
        "Build a lasting confidence" to AscensionOrange.copy(alpha = 0.18f)
    )

    // The effect is keyed on Unit, so the sequence runs once each time the screen enters
    // composition. The delays add up: section i appears after 50 × (0+1+…+i) ms. So "title" shows
    // at once, "ratings" at 50 ms, "percentile" at 150 ms and "improvements" (index 8) at 1800 ms,
    // and "button" follows at 4800 ms.
    LaunchedEffect(Unit) {
        allSections.forEachIndexed { index, sectionId ->
            kotlinx.coroutines.delay(index * 50L)
            // `value + sectionId` builds a new set each time. Adding an id that is already in the
            // set gives an equal set.
            visibleSections.value = visibleSections.value + sectionId
        }
            // Show the Continue button 3 seconds after the sections have appeared
            kotlinx.coroutines.delay(3000)
            // "button" is not in allSections. In this file, only the AnimatedVisibility below
            // checks for it.
            visibleSections.value = visibleSections.value + "button"
    }

    // The Box stacks the list and the bottom-aligned button, and the button, declared later, is
    // drawn over the list.
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {
        // The 180 dp bottom padding lets the last rows scroll up past the button overlaid at the
        // bottom of the Box. The three lists passed below become metricsLeft, metricsRight and
        // improvements, in that order.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 28.dp, end = 28.dp, bottom = 180.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            content = OnboardingScreen13ListContent(
                visibleSections,
                gradientHighlights,
                listOf(
                    "Canthal Tilt",
                    "Inter-Pupillary Distance",
                    "Facial Thirds Score",
                    "Facial Width to Height Ratio",
                    "Cheekbone to Jaw Ratio",
                    "Midface Ratio",
                    "Symmetry Score"
                ),
                listOf(
                    "Philtrum to Chin Ratio",
                    "Gonial Angle",
                    "Cervicomental Angle",
                    "Nasolabial Angle",
                    "Mandibular Plane Tilt",
                    "Maxilla Projection",
                    "Eye Fissure Width"
                ),
                listOf(
                    "Sculpt a stronger, more defined jawline that commands attention",
                    "Transform your skin complexion",
                    "Develop striking eyes that captivate everyone",
                    "Achieve facial symmetry for maximum attractiveness",
                    "Build an aesthetic physique with ideal proportions",
                    "Master grooming and style to elevate your entire look"
                )
            // The Java forwarder is a raw Function1, so it is cast to the content's type.
            ) as LazyListScope.() -> Unit
        )

        // The id set only grows, so once "button" is added the button fades in a single time and
        // stays visible while the screen lives.
        AnimatedVisibility(
            visible = visibleSections.value.contains("button"),
            modifier = Modifier.align(Alignment.BottomCenter),
            enter = fadeIn()
        ) {
            // This call gets the MutableState object, not its current value, so any write it makes
            // reaches the sheet condition below.
            OnboardingContinueButton(
                onContinue,
                showInviteSheet
            )
        }

        // The sheet is in composition only while the flag is true. Its state is created inside
        // this branch, so each opening starts from a fresh sheet state, and skipPartiallyExpanded
        // makes it open fully with no half-height stop.
        if (showInviteSheet.value) {
            val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
            // Swiping the sheet down or tapping outside it calls onDismissRequest. That clears the
            // flag and removes the sheet.
            ModalBottomSheet(
                onDismissRequest = { showInviteSheet.value = false },
                sheetState = sheetState,
                containerColor = Color.Black.copy(alpha = 0.95f)
            ) {
                InviteBottomSheetContent(
                    inviteCode = inviteCode,
                    onRedeem = onRedeem,
                    onDismiss = { showInviteSheet.value = false }
                )
            }
        }
    }    
}

// The LazyColumn content of OnboardingScreen13, which OnboardingScreen13ListContent forwards to.
// Returns Unit as an object, since the forwarder's invoke returns it.
internal fun onboardingScreen13Items(
    visibleSections: MutableState<Set<String>>,
    gradientHighlights: List<Pair<String, Color>>,
    metricsLeft: List<String>,
    metricsRight: List<String>,
    improvements: List<String>,
    scope: LazyListScope
): Any = with(scope) {
    // Rows appear in this fixed order, with SectionSpacer items between groups. The first four
    // sections receive the MutableState itself. The rest receive a set taken from it.
    item { TitleSection(visibleSections) }
    item { RatingsSection(visibleSections) }
    item { SectionSpacer() }
    item { PercentileSection(visibleSections) }
    item { SectionSpacer() }
    item { StarsSection(visibleSections) }
    // visibleSections.value is read inside the item lambda, so a change to the set recomposes this
    // item and passes it the new set.
    item { BenefitsSection(visibleSections.value, gradientHighlights) }
    item { SectionSpacer() }
    item { MetricsTitleSection(visibleSections.value) }
    item { MetricsSection(visibleSections.value, metricsLeft, metricsRight) }
    item { SectionSpacer() }
    item { LearningSection(visibleSections.value) }
    item { ImprovementsSection(visibleSections.value, improvements) }
}

/**
 * The card shows a title above a value. When highlighted, the value is drawn at 30% opacity with a
 * lock icon over its centre, so it stays faintly visible underneath. The caller's modifier comes
 * first, so any size or weight it sets applies before the background and border.
 */
@Composable
fun RatingCard(
    title: String, 
    content: String, 
    highlighted: Boolean,
    modifier: Modifier = Modifier
) {
    // The fill and the border use the same yellow-to-orange gradient, at 15% and 50% alpha, so the
    // edge reads stronger than the fill.
    val brush = Brush.linearGradient(
        listOf(
            AscensionYellow.copy(alpha = 0.15f),
            AscensionOrange.copy(alpha = 0.15f)
        )
    )

    val borderBrush = Brush.linearGradient(
        listOf(
            AscensionYellow.copy(alpha = 0.5f),
            AscensionOrange.copy(alpha = 0.5f)
        )
    )

    // Background and border are drawn at the outer bounds before padding. The padding then insets
    // the content by 12 dp horizontally and 24 dp vertically.
    Column(
        modifier = modifier
            .background(brush, RoundedCornerShape(24.dp))
            .border(1.5.dp, borderBrush, RoundedCornerShape(24.dp))
            .padding(horizontal = 12.dp, vertical = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text(
            text = title,
            color = AscensionTextSecondary,
            style = MaterialTheme.typography.bodyMedium,
            textAlign = TextAlign.Center
        )
        // The Box centres both children, so the lock icon sits over the value text rather than
        // beside it.
        Box(contentAlignment = Alignment.Center) {
            Text(
                text = content,
                color = if (highlighted) AscensionTextPrimary.copy(alpha = 0.3f) else AscensionTextPrimary,
                style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.Bold)
            )
            if (highlighted) {
                Icon(
                    imageVector = Icons.Filled.Lock,
                    contentDescription = null,
                    modifier = Modifier.size(28.dp),
                    tint = AscensionYellow
                )
            }
        }
    }
}

/**
 * The caller's color fills the whole pill. The border always uses the same gradient at 40% alpha.
 */
@Composable
fun BenefitPill(text: String, color: Color, modifier: Modifier = Modifier) {
    val borderBrush = Brush.linearGradient(
        listOf(
            AscensionYellow.copy(alpha = 0.4f),
            AscensionOrange.copy(alpha = 0.4f)
        )
    )
    // The fixed 80 dp height, minus 12 dp of padding at top and bottom, leaves 56 dp for text. Two
    // lines at a 20 sp line height take 40 sp, which fits at the default font scale, and maxLines
    // = 2 limits longer text.
    Box(
        modifier = modifier
            .height(80.dp)
            .background(color, RoundedCornerShape(20.dp))
            .border(1.dp, borderBrush, RoundedCornerShape(20.dp))
            .padding(horizontal = 12.dp, vertical = 12.dp),
        contentAlignment = Alignment.Center
    ) {
        // fillMaxWidth makes TextAlign.Center centre each line across the whole pill, not within a
        // shrink-wrapped text box.
        Text(
            text = text,
            modifier = Modifier.fillMaxWidth(),
            color = AscensionTextPrimary,
            style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Medium),
            textAlign = TextAlign.Center,
            lineHeight = 20.sp,
            maxLines = 2
        )
    }
}

/**
 * Shows the invite code with copy and share actions and a Redeem button that runs checkRedemption
 * in a coroutine tied to this composable. Only the copy and share actions and the Redeem button's
 * loading state are handled here.
 */
@Composable
fun InviteBottomSheetContent(inviteCode: String, onRedeem: () -> Unit, onDismiss: () -> Unit) {
    val context = LocalContext.current
    // This scope is cancelled when the content leaves composition, for example when the sheet is
    // dismissed. That cancels any check still in progress.
    val scope = rememberCoroutineScope()
    var copiedFeedback by remember { mutableStateOf(false) }
    // The redemption flag and the error message are kept as MutableState objects. checkRedemption
    // receives the objects themselves, while the delegated local vars read and write the same
    // values.
    val isCheckingRedemptionState = remember { mutableStateOf(false) }
    var isCheckingRedemption by isCheckingRedemptionState
    val errorMessageState = remember { mutableStateOf<String?>(null) }
    var errorMessage by errorMessageState

    // Reset the copy feedback after a short delay
    LaunchedEffect(copiedFeedback) {
        // The effect is keyed on copiedFeedback. Setting it to true starts the 1200 ms timer, and
        // the reset to false relaunches the effect, which then does nothing. Tapping Copy again
        // while the flag is already true does not change the key, so the timer does not restart.
        if (copiedFeedback) {
            kotlinx.coroutines.delay(1200)
            copiedFeedback = false
        }
    }

    // Error dialog
    errorMessage?.let { message ->
        AlertDialog(
            onDismissRequest = { errorMessage = null },
            confirmButton = {
                TextButton(onClick = { errorMessage = null }) {
                    // Both this button and dismissing the dialog set errorMessage to null, which
                    // removes the dialog on the next recomposition.
                    Text("OK")
                }
            },
            title = { Text("Error") },
            text = { Text(message) }
        )
    }

    // navigationBarsPadding keeps the Share button above the system navigation bar inside the
    // sheet.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .padding(horizontal = 20.dp)
            .padding(top = 20.dp, bottom = 12.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // SpaceBetween pushes the icon to the start of the row and the Redeem button to the end.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                imageVector = Icons.Filled.LocalActivity,
                contentDescription = null,
                modifier = Modifier.size(36.dp),
                tint = AscensionYellow
            )

            // Repeat taps are blocked twice over: by the check inside onClick and by enabled =
            // !isCheckingRedemption. While the flag is true, the dots animation replaces the
            // label.
            Button(
                onClick = { 
                    if (!isCheckingRedemption) {
                        // checkRedemption calls onRedeem only once three friends have redeemed;
                        // otherwise its message goes to the dialog. The flag is set before the call
                        // and cleared in finally, so it resets whether the call returns or throws.
                        scope.launch {
                            try {
                                isCheckingRedemption = true
                                checkRedemption(inviteCode, onRedeem, isCheckingRedemptionState, errorMessageState)
                            } catch (e: Exception) {
                                // Any exception thrown by the check is shown in the error dialog
                                // through errorMessage, with the exception's message included as
                                // it is.
                                errorMessage = "Failed to redeem invite code: ${e.message}"
                            } finally {
                                isCheckingRedemption = false
                            }
                        }
                    }
                },
                enabled = !isCheckingRedemption,
                shape = RoundedCornerShape(50),
                colors = ButtonDefaults.buttonColors(
                    containerColor = AscensionYellow.copy(alpha = 0.3f),
                    contentColor = Color.White
                )
            ) {
                if (isCheckingRedemption) {
                    // Loading dots animation
                    val infiniteTransition = rememberInfiniteTransition(label = "dots")
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The three dots share one infinite transition. Each fades between 30% and
                        // full alpha over 600 ms and then reverses, with start delays of 0, 200
                        // and 400 ms so the dots pulse in turn.
                        repeat(3) { index ->
                            val alpha by infiniteTransition.animateFloat(
                                initialValue = 0.3f,
                                targetValue = 1.0f,
                                animationSpec = infiniteRepeatable(
                                    animation = tween(600, delayMillis = index * 200, easing = FastOutSlowInEasing),
                                    repeatMode = RepeatMode.Reverse
                                ),
                                label = "dot$index"
                            )
                            Box(
                                modifier = Modifier
                                    .size(6.dp)
                                    .background(
                                        color = AscensionYellow.copy(alpha = alpha),
                                        shape = CircleShape
                                    )
                            )
                        }
                    }
                } else {
                    Text("Redeem", style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.SemiBold))
                }
            }
        }

        Column(
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = "Share your invite code",
                color = AscensionTextPrimary,
                style = MaterialTheme.typography.headlineSmall.copy(fontWeight = FontWeight.Bold)
            )
            Text(
                text = "Invite 3 friends to unlock your results",
                color = AscensionTextSecondary,
                style = MaterialTheme.typography.bodyMedium
            )
        }

        // RoundedCornerShape(50) means 50 percent corners, so the row's ends are fully round at
        // any height. The code sits at the start of the row and the Copy button at the end.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color.White.copy(alpha = 0.06f), RoundedCornerShape(50))
                .border(1.dp, Brush.horizontalGradient(listOf(
                    AscensionYellow.copy(alpha = 0.25f),
                    AscensionOrange.copy(alpha = 0.25f)
                )), RoundedCornerShape(50))
                .padding(horizontal = 14.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = inviteCode,
                color = AscensionTextPrimary,
                style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.SemiBold)
            )

            // Only inviteCode is copied, as plain text, with "Invite Code" as the clip's label.
            // Setting copiedFeedback switches the icon and text to Check and "Copied" until the
            // effect above resets them.
            Button(
                onClick = {
                    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    clipboard.setPrimaryClip(ClipData.newPlainText("Invite Code", inviteCode))
                    copiedFeedback = true
                },
                shape = RoundedCornerShape(50),
                colors = ButtonDefaults.buttonColors(containerColor = AscensionYellow, contentColor = Color.Black),
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp)
            ) {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        imageVector = if (copiedFeedback) Icons.Filled.Check else Icons.Filled.ContentCopy,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp)
                    )
                    Text(if (copiedFeedback) "Copied" else "Copy", style = MaterialTheme.typography.bodySmall.copy(fontWeight = FontWeight.Bold))
                }
            }
        }

        // Share button using reusable GradientButton
        GradientButton(
            text = "Share",
            onClick = {
                val shareText = "Join me on the Ascension App! Use my invite code: $inviteCode"
                val shareIntent = android.content.Intent().apply {
                    // ACTION_SEND with type text/plain carries the message in EXTRA_TEXT. It is
                    // wrapped in createChooser, so the user picks an app each time under the title
                    // "Share invite code".
                    action = android.content.Intent.ACTION_SEND
                    putExtra(android.content.Intent.EXTRA_TEXT, shareText)
                    type = "text/plain"
                }
                context.startActivity(android.content.Intent.createChooser(shareIntent, "Share invite code"))
            },
            modifier = Modifier.fillMaxWidth()
        )
        // Below the Share button this adds 16 dp of spacedBy gap, then these 8 dp, then the
        // Column's 12 dp bottom padding: 36 dp in all.
        Spacer(Modifier.height(8.dp))
    }
}
