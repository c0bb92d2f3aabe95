/*
 * Bottom tab bar of three equal-width columns, each an icon above a label, laid on the surface
 * colour. The parent owns the selected index: a tap only reports its index through onTabSelected,
 * and the yellow highlight moves when the parent passes that index back as selectedTab, so a
 * parent that ignores the callback keeps the old tab lit.
 */
package com.melvirio.facialanalysis.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material.icons.filled.Face
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melvirio.facialanalysis.ui.theme.ascensionSurface
import com.melvirio.facialanalysis.ui.theme.ascensionTextMuted
import com.melvirio.facialanalysis.ui.theme.ascensionYellow

/**
 * Bottom bar with three tabs: 0 Guides, 1 Scans, 2 Coach. The index of a tapped tab is passed to
 * onTabSelected; the selected one is drawn in yellow.
 */
@Composable
fun CustomTabBar(
    selectedTab: Int,
    onTabSelected: (Int) -> Unit,
    modifier: Modifier = Modifier
) {
    // List order is the index contract: position 0, 1 and 2 is what onTabSelected receives and
    // what selectedTab is compared with, so reordering changes which index each tab reports.
    val tabs = listOf(
        "Guides" to Icons.AutoMirrored.Filled.MenuBook,
        "Scans" to Icons.Filled.Face,
        "Coach" to Icons.AutoMirrored.Filled.Chat
    )
    // The background is applied before navigationBarsPadding, so the surface colour reaches under
    // the system navigation bar while the tabs sit above it.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(ascensionSurface)
            .navigationBarsPadding()
            .padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.SpaceEvenly
    ) {
        tabs.forEachIndexed { index, (label, icon) ->
            val color = if (index == selectedTab) ascensionYellow else ascensionTextMuted
            // weight(1f) splits the row into equal thirds, so the whole third is tappable, not
            // just the icon and text.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .clickable { onTabSelected(index) }
                    .padding(vertical = 4.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // No content description, as the label below already names the tab.
                Icon(icon, contentDescription = null, tint = color, modifier = Modifier.size(24.dp))
                Text(label, color = color, fontSize = 12.sp)
            }
        }
    }
}
