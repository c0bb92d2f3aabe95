/*
 * Renders a "Cancel" text button that dismisses a pending deletion by clearing the shared
 * scanToDelete state, leaving the scan list as it is.
 */
package com.melvirio.facialanalysis.ui.screens.home

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.melvirio.facialanalysis.data.database.ScanHistory

@Composable
fun CancelDeleteButton(scanToDelete: MutableState<ScanHistory?>) {
    TextButton(
        onClick = {
            scanToDelete.value = null
        },
        content = { Text("Cancel") }
    )
}
