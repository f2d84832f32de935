package ru.gartania.app.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Запись папки (таблица `folders`).
 *
 * [dealWhat] / [dealWhen] / [dealPrice] — опциональные сведения о сделке; по умолчанию null.
 *
 * [fingerprint] — отпечаток папки.
 */
@Entity(tableName = "folders")
data class FolderEntity(
    @PrimaryKey val id: String,
    val sceneId: String,
    val title: String,
    val subtitle: String,
    val capturedAtMillis: Long,
    val locked: Boolean,
    val dealWhat: String? = null,
    val dealWhen: String? = null,
    val dealPrice: String? = null,
    val fingerprint: String,
    /** Заведён ли на эту папку пароль-протокол. */
    val hasProtocol: Boolean = false,
    /** Пароль-протокол; null, пока он не задан. */
    val protocolPassword: String? = null,
)
