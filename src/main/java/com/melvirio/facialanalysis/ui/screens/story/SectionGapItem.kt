/*
 * Adds a fixed 8 dp vertical gap with no content as a lazy list item, separating the items on
 * either side.
 */
package com.melvirio.facialanalysis.ui.screens.story

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object SectionGapItem {
    @Composable
    fun LazyItemScope.Content() {
        Spacer(Modifier.height(8.dp))
    }
}
