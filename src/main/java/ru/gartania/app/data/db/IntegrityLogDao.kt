/*
 * Appends integrity log entries and reads one folder's entries back, newest first.
 */
package ru.gartania.app.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
interface IntegrityLogDao {
    /**
     * Leaving id at 0 lets the database assign it.
     */
    @Insert
    suspend fun insert(entry: IntegrityLogEntity)

    @Query("SELECT * FROM integrity_log WHERE folderId = :folderId ORDER BY atMillis DESC")
    suspend fun forFolder(folderId: String): List<IntegrityLogEntity>
}
