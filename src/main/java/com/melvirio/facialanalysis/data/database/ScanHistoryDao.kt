/*
 * Room access to saved scans: insert returns the new row id, both list reads put the newest first
 * with the higher id first on equal timestamps, and delete matches by primary key.
 */
package com.melvirio.facialanalysis.data.database

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query

@Dao
interface ScanHistoryDao {
    @Insert
    suspend fun insertScan(scan: ScanHistory): Long

    @Query("SELECT * FROM ScanHistory ORDER BY timestamp DESC, id DESC")
    suspend fun getAllScans(): List<ScanHistory>

    /**
     * Same query without suspend, so it runs on the calling thread, which the database allows on
     * the main thread.
     */
    @Query("SELECT * FROM ScanHistory ORDER BY timestamp DESC, id DESC")
    fun getAllScansSync(): List<ScanHistory>

    @Query("SELECT * FROM ScanHistory WHERE id = :id")
    suspend fun getScanById(id: Long): ScanHistory?

    @Delete
    suspend fun deleteScan(scan: ScanHistory)
}
