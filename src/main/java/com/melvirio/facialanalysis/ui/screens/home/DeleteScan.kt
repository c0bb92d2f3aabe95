/*
 * Removes one scan, refreshes the shared list from the database, then clears the pending-deletion
 * marker.
 */
package com.melvirio.facialanalysis.ui.screens.home

import androidx.compose.runtime.MutableState
import com.melvirio.facialanalysis.data.database.AppDatabase
import com.melvirio.facialanalysis.data.database.ScanHistory

suspend fun deleteScanAndReload(
    database: AppDatabase,
    scan: ScanHistory,
    scans: MutableState<List<ScanHistory>>,
    scanToDelete: MutableState<ScanHistory?>
) {
    val dao = database.scanHistoryDao()
    dao.deleteScan(scan)
    scans.value = dao.getAllScansSync()
    // Reached only if both calls return, so a throwing delete or reload leaves the marker set.
    scanToDelete.value = null
}
