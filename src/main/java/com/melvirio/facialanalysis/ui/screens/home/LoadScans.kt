/*
 * Replaces the shared scan list with every stored scan, read through the history DAO, so
 * composables reading that state see the new list.
 */
package com.melvirio.facialanalysis.ui.screens.home

import androidx.compose.runtime.MutableState
import com.melvirio.facialanalysis.data.database.AppDatabase
import com.melvirio.facialanalysis.data.database.ScanHistory

suspend fun loadScans(
    database: AppDatabase,
    scans: MutableState<List<ScanHistory>>
) {
    val dao = database.scanHistoryDao()
    scans.value = dao.getAllScansSync()
}
