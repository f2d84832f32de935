package ru.gartania.app.data

import java.util.UUID
import ru.gartania.app.data.db.ShotEntity

internal suspend fun RecordsRepository.createFolderFromMedia(
    media: List<MediaDraft>,
    scene: SceneType,
    title: String,
    subtitle: String,
    deal: DealDraft
): String {
    // Empty input would store a folder with no shots and an empty fingerprint.
    require(media.isNotEmpty()) { "Нет файлов для сейфа" }
    val folderId = UUID.randomUUID().toString()
    val now = System.currentTimeMillis()

    val shotEntities = mutableListOf<ShotEntity>()
    val hasherLeaves = mutableListOf<String>()

    media.forEachIndexed { index, item ->
        val hash = hasher.hashBytes(item.bytes)
        // Leaves follow media order, so reordering the same files changes the fingerprint.
        hasherLeaves.add(hash)
        val ext = extensionForMime(item.mimeType)
        // Index plus a random id keep names distinct even for same-type items.
        val vaultName = "${folderId}/${item.type}_${index}_${UUID.randomUUID()}.$ext.bin"
        vault.writeEncrypted(vaultName, item.bytes)
        shotEntities.add(
            ShotEntity(
                id = UUID.randomUUID().toString(),
                folderId = folderId,
                type = item.type,
                fileName = vaultName,
                caption = item.caption.ifBlank { RecordsRepository.labelForType(item.type, index + 1) },
                integrityHash = hash,
                timestamp = now + index,
                mimeType = item.mimeType
            )
        )
    }

    val fingerprint = fingerprintFromLeaves(hasherLeaves)
    // Runs only after every file is written; if a write throws, no folder row is inserted.
    insertFolderAndShots(
        folderId = folderId,
        scene = scene,
        title = title,
        subtitle = subtitle,
        now = now,
        fingerprint = fingerprint,
        deal = deal,
        shots = shotEntities,
        sealEntry = "Сохранено файлов: ${shotEntities.size}"
    )
    return folderId
}
