/*
 * Room-generated access to the folders table: the Flow queries emit again on each table change,
 * while the suspend reads and writes run once per call.
 */
package ru.gartania.app.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface FolderDao {
    /**
     * Newest capture comes first.
     */
    @Query("SELECT * FROM folders ORDER BY capturedAtMillis DESC")
    fun observeAll(): Flow<List<FolderEntity>>

    @Query("SELECT * FROM folders WHERE id = :id")
    fun observeById(id: String): Flow<FolderEntity?>

    @Query("SELECT * FROM folders WHERE id = :id")
    suspend fun getById(id: String): FolderEntity?

    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insert(folder: FolderEntity)

    /**
     * Rows are matched by id, so an id with no stored row updates nothing.
     */
    @Update
    suspend fun update(folder: FolderEntity)
}
