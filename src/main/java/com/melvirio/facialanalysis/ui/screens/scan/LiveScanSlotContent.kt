/*
 * Supplies three fixed composable pieces for a live scan screen: a white back arrow, a gold label
 * confirming that the front was captured, and a gold text label for a back button.
 */
package com.melvirio.facialanalysis.ui.screens.scan

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.melvirio.facialanalysis.ui.theme.goldMid

internal val liveScanBackIcon: @Composable () -> Unit =
    { Icon(Icons.Default.ArrowBack, "Back", tint = Color.White) }

/**
 * The AnimatedVisibilityScope receiver means this can only be AnimatedVisibility content, so the
 * label appears and disappears with that visibility state. The 16 dp top padding spaces it below
 * what sits above it.
 */
internal val liveScanFrontCapturedLabel: @Composable AnimatedVisibilityScope.() -> Unit =
    {
        Text(
            "Front captured ✓",
            color = goldMid,
            style = MaterialTheme.typography.labelSmall,
            modifier = Modifier.padding(top = 16.dp),
        )
    }

/**
 * The arrow is part of the text, not an icon, and the RowScope receiver fits a text button's
 * content slot.
 */
internal val liveScanBackTextButton: @Composable RowScope.() -> Unit =
    { Text("← Back", color = goldMid) }
