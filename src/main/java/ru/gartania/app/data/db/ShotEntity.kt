package ru.gartania.app.data.db

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Запись кадра папки (таблица `shots`).
 *
 * folderId must name an existing folder, or the insert fails. Deleting a folder deletes its shots.
 * The folderId index serves per-folder queries and those cascades.
 */
@Entity(
    tableName = "shots",
    foreignKeys = [
        ForeignKey(
            entity = FolderEntity::class,
            parentColumns = ["id"],
            childColumns = ["folderId"],
            onDelete = ForeignKey.CASCADE,
        ),
    ],
    indices = [Index("folderId")],
)
data class ShotEntity(
    @PrimaryKey val id: String,
    val folderId: String,
    val type: String,
    val vaultRelativePath: String,  // путь относительно хранилища
    val caption: String,
    val contentHash: String,
    val capturedAtMillis: Long,
    val mimeType: String = "image/jpeg",
    val immutable: Boolean = true,
)
