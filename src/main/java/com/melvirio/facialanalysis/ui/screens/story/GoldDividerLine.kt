/*
 * Draws a 120 by 1 dp divider that fades from transparent to goldBorder and back again. It is
 * declared on AnimatedVisibilityScope, so it can only be called inside such a scope, though it
 * uses nothing from that scope.
 */
package com.melvirio.facialanalysis.ui.screens.story

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.melvirio.facialanalysis.ui.theme.goldBorder

/** Thin gold divider line fading out at both ends. */
internal object GoldDividerLine {
    @Composable
    fun AnimatedVisibilityScope.Content() {
                    Box(
                        Modifier
                            .width(120.dp)
                            .height(1.dp)
                            .background(
                                Brush.horizontalGradient(
                                    listOf(Color.Transparent, goldBorder, Color.Transparent),
                                ),
                            ),
                    )
    }
}
