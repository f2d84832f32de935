/*
 * Per-folder reads and inserts on the shots table; the observe methods return Flows that emit
 * again when shots change.
 */
package ru.gartania.app.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface ShotDao {
    @Query("SELECT * FROM shots WHERE folderId = :folderId ORDER BY capturedAtMillis ASC")
    fun observeForFolder(folderId: String): Flow<List<ShotEntity>>

    /**
     * Unlike observeForFolder, this query has no ORDER BY, so row order is unspecified.
     */
    @Query("SELECT * FROM shots WHERE folderId = :folderId")
    suspend fun getForFolder(folderId: String): List<ShotEntity>

    @Query("SELECT COUNT(*) FROM shots WHERE folderId = :folderId")
    fun observeCount(folderId: String): Flow<Int>

    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insert(shot: ShotEntity)

    /**
     * A duplicate id or an unknown folderId aborts the call, and none of the list is inserted.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insertAll(shots: List<ShotEntity>)
}
