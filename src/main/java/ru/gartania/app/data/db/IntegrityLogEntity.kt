package ru.gartania.app.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Запись журнала целостности папки. */
@Entity(tableName = "integrity_log")
data class IntegrityLogEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val folderId: String,
    val event: String,
    val detail: String,
    val atMillis: Long,
)
