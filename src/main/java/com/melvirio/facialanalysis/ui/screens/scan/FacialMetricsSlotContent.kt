/*
 * Holds two fixed composable lambdas as top-level values, so the same instances can be passed as
 * slot content instead of being rebuilt at each call site. One is a back-arrow icon in the theme's
 * primary text colour. The other is the body of a results button: a gold gradient panel with a
 * centred label.
 */
package com.melvirio.facialanalysis.ui.screens.scan

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.melvirio.facialanalysis.ui.theme.ascensionTextPrimary
import com.melvirio.facialanalysis.ui.theme.goldBright
import com.melvirio.facialanalysis.ui.theme.goldDark
import com.melvirio.facialanalysis.ui.theme.goldLight
import com.melvirio.facialanalysis.ui.theme.goldMid

/**
 * The "Back" string is the icon's content description, which screen readers announce.
 */
internal val facialMetricsBackIcon: @Composable () -> Unit =
    { Icon(Icons.Default.ArrowBack, "Back", tint = ascensionTextPrimary) }

/**
 * The RowScope receiver lets this lambda fill a Row-based content slot such as a button's. The Box
 * fills that slot and paints a four-stop gold gradient with 16 dp rounded corners. Because the end
 * point is Offset.Infinite, the gradient runs from the top-left to the bottom-right corner of
 * whatever size is drawn.
 */
internal val facialMetricsGenerateButtonContent: @Composable RowScope.() -> Unit =
    {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    brush = Brush.linearGradient(
                        colors = listOf(goldDark, goldLight, goldBright, goldMid),
                        start = Offset.Zero,
                        end = Offset.Infinite,
                    ),
                    shape = RoundedCornerShape(16.dp),
                ),
            contentAlignment = Alignment.Center,
        ) {
            // The black bold text sits centred over the gradient, keeping the labelLarge style but
            // overriding its weight and letter spacing.
            Text(
                "GENERATE RESULTS",
                style = MaterialTheme.typography.labelLarge,
                color = Color.Black,
                fontWeight = FontWeight.Bold,
                letterSpacing = 0.5.sp,
            )
        }
    }
