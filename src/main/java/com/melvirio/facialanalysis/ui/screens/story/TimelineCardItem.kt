/*
 * Renders a static card with three fixed timeline entries as a lazy list item. A rounded Column
 * with a faint gold gradient and a goldBorder outline holds a small label and one Row per entry.
 * Each Row pairs an emoji icon with a line of text, and thin dividers sit between the rows.
 * Nothing comes from state or parameters, so the card looks the same on every composition.
 */
package com.melvirio.facialanalysis.ui.screens.story

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melvirio.facialanalysis.ui.theme.ascensionTextSecondary
import com.melvirio.facialanalysis.ui.theme.goldBorder
import com.melvirio.facialanalysis.ui.theme.goldMid

/** Timeline item */
internal object TimelineCardItem {
    @Composable
    fun LazyItemScope.Content() {
            // Modifier order matters here: clip comes before background so the gradient is cut to
            // the 14 dp corners, the border draws its own rounded outline on top, and padding
            // comes last so it insets only the children.
            Column(
                Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(Brush.linearGradient(listOf(Color(0x0FE0AA3E), Color(0x08B88A44))))
                    .border(1.dp, goldBorder, RoundedCornerShape(14.dp))
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(0.dp),
            ) {
                Text(
                    "TIMELINE",
                    style = MaterialTheme.typography.labelSmall.copy(letterSpacing = 2.sp),
                    color = goldMid.copy(0.7f),
                    modifier = Modifier.padding(bottom = 10.dp),
                )
                // Each pair is split into icon and line, and forEachIndexed supplies i for the
                // divider check below. Adding or removing an entry means changing that hard-coded
                // bound of 2 as well.
                listOf(
                    "⏱" to "Achievable within 2–4 months",
                    "📋" to "Follow your daily protocol",
                    "📈" to "Track progress with weekly scans",
                ).forEachIndexed { i, (icon, line) ->
                    Row(
                        Modifier.fillMaxWidth().padding(vertical = 6.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // An explicit 16 sp size keeps the emoji icons the same size whatever the
                        // body text style is.
                        Text(icon, fontSize = 16.sp)
                        Text(
                            line,
                            style = MaterialTheme.typography.bodySmall,
                            color = ascensionTextSecondary,
                        )
                    }
                    // Divider between entries, not after the last one
                    if (i < 2) {
                        // With three entries, i runs 0, 1, 2, so dividers follow entries 0 and 1
                        // only: three rows get two lines between them.
                        Box(Modifier.fillMaxWidth().height(1.dp).background(goldBorder.copy(0.3f)))
                    }
                }
            }
    }
}
