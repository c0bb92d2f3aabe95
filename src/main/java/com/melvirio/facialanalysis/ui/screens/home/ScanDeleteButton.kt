/*
 * Renders a "Delete" text button that confirms removal: a click runs deleteScanAndReload, which
 * removes the scan, reloads the list and clears scanToDelete.
 */
package com.melvirio.facialanalysis.ui.screens.home

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.melvirio.facialanalysis.data.database.AppDatabase
import com.melvirio.facialanalysis.data.database.ScanHistory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun ScanDeleteButton(
    scope: CoroutineScope,
    scan: ScanHistory,
    database: AppDatabase,
    scans: MutableState<List<ScanHistory>>,
    scanToDelete: MutableState<ScanHistory?>
) {
    TextButton(
        onClick = {
            scope.launch {
                deleteScanAndReload(database, scan, scans, scanToDelete)
            }
        },
        content = { Text("Delete") }
    )
}
