/*
 * Creates and maintains evidence records: a folder row, its shots, and an integrity log. Each
 * creation path hashes every piece of content, writes it encrypted into the vault under a path
 * prefixed by the folder id, and builds shot rows. It then hands everything to
 * insertFolderAndShots, which inserts the folder, then the shots, then a "created" log entry. The
 * folder fingerprint is the short form of a Merkle root over the shots' content hashes, and it is
 * recomputed when appendShotToFolder or createProtocolForFolder adds a shot. The export methods
 * write copies into the cache "exports" directory and return FileProvider URIs, while top-level
 * helpers map MIME types to shot types and extensions.
 */
package ru.gartania.app.data

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.ByteArrayOutputStream
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import org.json.JSONArray
import org.json.JSONObject
import ru.gartania.app.data.api.GartaNiaApi
import ru.gartania.app.data.db.FolderDao
import ru.gartania.app.data.db.FolderEntity
import ru.gartania.app.data.db.IntegrityLogDao
import ru.gartania.app.data.db.IntegrityLogEntity
import ru.gartania.app.data.db.ShotDao
import ru.gartania.app.data.db.ShotEntity
import ru.gartania.app.data.prefs.PrefsStore
import ru.gartania.app.data.vault.VaultStore
import ru.gartania.app.integrity.ContentHasher

/**
 * Every constructor property is a read-only val and no other fields exist, so all persistent state
 * lives behind the DAOs, the vault and prefs.
 */
class RecordsRepository(
    private val folderDao: FolderDao,
    private val shotDao: ShotDao,
    private val logDao: IntegrityLogDao,
    private val vault: VaultStore,
    private val hasher: ContentHasher,
    private val api: GartaNiaApi,
    private val prefs: PrefsStore,
) {
    /**
     * These four are direct pass-throughs to the DAOs with no filtering or mapping.
     */
    fun observeFolders(): Flow<List<FolderEntity>> = folderDao.observeAll()
    fun observeFolder(id: String): Flow<FolderEntity?> = folderDao.observeById(id)
    fun observeShots(folderId: String): Flow<List<ShotEntity>> = shotDao.observeForFolder(folderId)
    fun observeShotCount(folderId: String): Flow<Int> = shotDao.observeCount(folderId)

    /**
     * Loads every shot row of the folder and takes the list size, whereas observeShotCount asks
     * the DAO for a count.
     */
    suspend fun getShotCount(folderId: String): Int = shotDao.getForFolder(folderId).size

    /**
     * Every pair becomes a "photo" draft with MIME image/jpeg whatever the bytes contain. An empty
     * list reaches the require in createFolderFromMedia and throws IllegalArgumentException.
     */
    suspend fun createFolderFromPhotos(
        scene: SceneType,
        title: String,
        subtitle: String,
        photos: List<Pair<ByteArray, String>>,
        deal: DealDraft? = null,
    ): String {
        val media = photos.map { (bytes, caption) ->
            MediaDraft(bytes = bytes, caption = caption, type = "photo", mimeType = "image/jpeg")
        }
        return createFolderFromMedia(scene, title, subtitle, media, deal)
    }

    /**
     * Runs on the IO dispatcher. Every item is hashed and written to the vault before any database
     * row is inserted, and the new folder id is returned.
     */
    suspend fun createFolderFromMedia(
        scene: SceneType,
        title: String,
        subtitle: String,
        media: List<MediaDraft>,
        deal: DealDraft? = null,
    ): String = withContext(Dispatchers.IO) {
        require(media.isNotEmpty()) { "Добавьте хотя бы один файл" }

        // The folder id doubles as the vault directory prefix for every file of this folder.
        val folderId = UUID.randomUUID().toString()
        val now = System.currentTimeMillis()
        val hashes = mutableListOf<String>()
        // Leaves are collected in media order, and that list is what fingerprintFromLeaves
        // receives.
        val shots = media.mapIndexed { index, item ->
            val hash = hasher.hashBytes(item.bytes)
            hashes.add(hash)

            val ext = extensionForMime(item.mimeType)
            // For index 2 and MIME video/mp4 this gives "<folderId>/shot_2_<uuid>.mp4.bin". The
            // extension comes from extensionForMime and the trailing .bin is always appended.
            val relPath = "$folderId/shot_${index}_${UUID.randomUUID()}.$ext.bin"
            vault.writeEncrypted(relPath, item.bytes)

            // A blank caption becomes a 1-based label, so a "video" item at index 0 is captioned
            // "Видео 1". capturedAtMillis is now plus the index, which gives shots sharing one
            // clock reading distinct, increasing times.
            ShotEntity(
                id = UUID.randomUUID().toString(),
                folderId = folderId,
                type = item.type,
                vaultRelativePath = relPath,
                caption = item.caption.ifBlank { labelForType(item.type, index + 1) },
                contentHash = hash,
                capturedAtMillis = now + index,
                mimeType = item.mimeType,
            )
        }

        // The fingerprint is computed once over all leaves after the loop, so it covers every item
        // of the list.
        val fingerprint = fingerprintFromLeaves(hashes)
        insertFolderAndShots(
            folderId = folderId,
            scene = scene,
            title = title,
            subtitle = subtitle,
            now = now,
            fingerprint = fingerprint,
            deal = deal,
            shots = shots,
            eventDetail = "Создана запись",
        )
        folderId
    }

    /** Переписка мессенджера: текст в хранилище + по желанию скрин, запись экрана и вложения. */
    suspend fun createChatFolder(
        title: String,
        lines: List<ChatLine>,
        screenshotBytes: ByteArray?,
        screenVideoBytes: ByteArray? = null,
        screenshotMime: String = "image/jpeg",
        attachments: List<MediaDraft> = emptyList(),
    ): String = withContext(Dispatchers.IO) {
        // This throws IllegalArgumentException before anything is hashed or written. An empty
        // transcript alone never passes, because lines must be non-empty, or some media must be
        // present.
        require(lines.isNotEmpty() || screenshotBytes != null || screenVideoBytes != null || attachments.isNotEmpty()) {
            "Добавьте реплики, скрин, видео или файлы"
        }

        // Because the folder id is random, every vault path below is unique to this call.
        val folderId = UUID.randomUUID().toString()
        val now = System.currentTimeMillis()
        val hashes = mutableListOf<String>()
        val shots = mutableListOf<ShotEntity>()
        // The transcript keeps capturedAtMillis = now, and each later shot takes now + ++order, so
        // the first extra shot gets now+1, the next now+2, and so on.
        var order = 0L

        // The layout is a header line, the formatted date, a "---" separator, and then one "who:
        // text" line per ChatLine. With no lines the header is still written, so a chat folder
        // always has this transcript as its first shot and first leaf.
        val transcript = buildString {
            appendLine("Переписка · БылоТак")
            appendLine(formatDate(now))
            appendLine("---")
            lines.forEach { line ->
                appendLine("${line.who}: ${line.text}")
            }
        }.toByteArray(Charsets.UTF_8)

        val transcriptHash = hasher.hashBytes(transcript)
        hashes += transcriptHash
        val transcriptPath = "$folderId/chat_transcript.txt.bin"
        vault.writeEncrypted(transcriptPath, transcript)
        // The caption joins all lines with " · " and cuts the result to 120 characters. An empty
        // list yields an empty string, which ifBlank turns into "Переписка".
        shots += ShotEntity(
            id = UUID.randomUUID().toString(),
            folderId = folderId,
            type = "chat_snapshot",
            vaultRelativePath = transcriptPath,
            caption = lines.joinToString(" · ") { "${it.who}: ${it.text}" }.take(120)
                .ifBlank { "Переписка" },
            contentHash = transcriptHash,
            capturedAtMillis = now,
            mimeType = "text/plain",
        )

        // The shot type follows the MIME type, so image/png gives type "photo" and path
        // "<folderId>/chat_screen.png.bin". The file name is fixed, which fits the single
        // screenshot parameter.
        if (screenshotBytes != null) {
            val hash = hasher.hashBytes(screenshotBytes)
            hashes += hash
            val ext = extensionForMime(screenshotMime)
            val path = "$folderId/chat_screen.$ext.bin"
            vault.writeEncrypted(path, screenshotBytes)
            shots += ShotEntity(
                id = UUID.randomUUID().toString(),
                folderId = folderId,
                type = mimeToShotType(screenshotMime),
                vaultRelativePath = path,
                caption = "Скрин переписки",
                contentHash = hash,
                capturedAtMillis = now + ++order,
                mimeType = screenshotMime,
            )
        }

        // The path, type "screen" and MIME video/mp4 are fixed here, and screenshotMime plays no
        // part.
        if (screenVideoBytes != null) {
            val hash = hasher.hashBytes(screenVideoBytes)
            hashes += hash
            val path = "$folderId/chat_screen_video.mp4.bin"
            vault.writeEncrypted(path, screenVideoBytes)
            shots += ShotEntity(
                id = UUID.randomUUID().toString(),
                folderId = folderId,
                type = "screen",
                vaultRelativePath = path,
                caption = "Запись экрана",
                contentHash = hash,
                capturedAtMillis = now + ++order,
                mimeType = "video/mp4",
            )
        }

        // The attachment index restarts at 0, so default labels start at 1 regardless of the
        // screenshot and video. Timestamps continue from order, so with a screenshot, a video and
        // two attachments, the attachments get now+3 and now+4.
        attachments.forEachIndexed { index, item ->
            val hash = hasher.hashBytes(item.bytes)
            hashes += hash
            val ext = extensionForMime(item.mimeType)
            val path = "$folderId/attach_${index}_${UUID.randomUUID()}.$ext.bin"
            vault.writeEncrypted(path, item.bytes)
            shots += ShotEntity(
                id = UUID.randomUUID().toString(),
                folderId = folderId,
                type = item.type,
                vaultRelativePath = path,
                caption = item.caption.ifBlank { labelForType(item.type, index + 1) },
                contentHash = hash,
                capturedAtMillis = now + ++order,
                mimeType = item.mimeType,
            )
        }

        // Chat folders always use scene CHAT and never carry deal fields. Their leaves are ordered
        // transcript, screenshot, video, attachments.
        insertFolderAndShots(
            folderId = folderId,
            scene = SceneType.CHAT,
            title = title,
            subtitle = "Переписка",
            now = now,
            fingerprint = fingerprintFromLeaves(hashes),
            deal = null,
            shots = shots,
            eventDetail = "Зафиксирована переписка",
        )
        folderId
    }

    /** Спор: адрес, заголовок и заметка + снимок страницы и вложения. */
    suspend fun createWebSnapshotFolder(
        title: String,
        url: String,
        pageTitle: String,
        note: String,
        screenshotBytes: ByteArray?,
        screenshotMime: String = "image/jpeg",
        attachments: List<MediaDraft> = emptyList(),
    ): String = withContext(Dispatchers.IO) {
        // The protocol text is always produced, so it cannot satisfy this check on its own. A
        // screenshot or at least one attachment is required, otherwise IllegalArgumentException is
        // thrown before anything is hashed or written.
        require(screenshotBytes != null || attachments.isNotEmpty()) { "Нужен снимок страницы или вложения" }

        val folderId = UUID.randomUUID().toString()
        val now = System.currentTimeMillis()
        val hashes = mutableListOf<String>()
        val shots = mutableListOf<ShotEntity>()
        var order = 0L

        // url, pageTitle and note are inserted as given, without escaping, and the phone time
        // comes from formatDate(now).
        val protocol = buildString {
            appendLine("Паспорт снимка страницы")
            appendLine("Адрес: $url")
            appendLine("Заголовок: $pageTitle")
            appendLine("Заметка: $note")
            appendLine("Время с телефона: ${formatDate(now)}")
        }.toByteArray(Charsets.UTF_8)

        // The protocol text is always the first leaf, so it is part of every web snapshot
        // fingerprint.
        val protocolHash = hasher.hashBytes(protocol)
        hashes += protocolHash
        val protocolPath = "$folderId/web_protocol.txt.bin"
        vault.writeEncrypted(protocolPath, protocol)
        shots += ShotEntity(
            id = UUID.randomUUID().toString(),
            folderId = folderId,
            type = "web_snapshot",
            vaultRelativePath = protocolPath,
            caption = "$pageTitle · $url",
            contentHash = protocolHash,
            capturedAtMillis = now,
            mimeType = "text/plain",
        )

        // This follows the same pattern as the chat screenshot, but under the fixed name
        // web_screen.<ext>.bin.
        if (screenshotBytes != null) {
            val hash = hasher.hashBytes(screenshotBytes)
            hashes += hash
            val ext = extensionForMime(screenshotMime)
            val path = "$folderId/web_screen.$ext.bin"
            vault.writeEncrypted(path, screenshotBytes)
            shots += ShotEntity(
                id = UUID.randomUUID().toString(),
                folderId = folderId,
                type = mimeToShotType(screenshotMime),
                vaultRelativePath = path,
                caption = "Снимок экрана страницы",
                contentHash = hash,
                capturedAtMillis = now + ++order,
                mimeType = screenshotMime,
            )
        }

        // Attachments are numbered from 0 for paths and labels, while their times continue the
        // shared order counter.
        attachments.forEachIndexed { index, item ->
            val hash = hasher.hashBytes(item.bytes)
            hashes += hash
            val ext = extensionForMime(item.mimeType)
            val path = "$folderId/attach_${index}_${UUID.randomUUID()}.$ext.bin"
            vault.writeEncrypted(path, item.bytes)
            shots += ShotEntity(
                id = UUID.randomUUID().toString(),
                folderId = folderId,
                type = item.type,
                vaultRelativePath = path,
                caption = item.caption.ifBlank { labelForType(item.type, index + 1) },
                contentHash = hash,
                capturedAtMillis = now + ++order,
                mimeType = item.mimeType,
            )
        }

        // The log detail embeds the captured address, so the created event records which page was
        // taken.
        insertFolderAndShots(
            folderId = folderId,
            scene = SceneType.DISPUTE,
            title = title,
            subtitle = "Спор · снимок страницы",
            now = now,
            fingerprint = fingerprintFromLeaves(hashes),
            deal = null,
            shots = shots,
            eventDetail = "Снята страница $url",
        )
        folderId
    }

    /**
     * If the folder is missing, error() throws IllegalStateException before any vault write.
     * Otherwise the method returns the folder copy with the new fingerprint.
     */
    suspend fun appendShotToFolder(
        folderId: String,
        bytes: ByteArray,
        caption: String,
        type: String,
        mimeType: String,
    ): FolderEntity = withContext(Dispatchers.IO) {
        val folder = folderDao.getById(folderId) ?: error("Запись не найдена")
        val hash = hasher.hashBytes(bytes)
        // Unlike the creation paths, this path has no extension part:
        // "<folderId>/<type>_<uuid>.bin".
        val path = "$folderId/${type}_${UUID.randomUUID()}.bin"
        vault.writeEncrypted(path, bytes)
        shotDao.insert(
            ShotEntity(
                id = UUID.randomUUID().toString(),
                folderId = folderId,
                type = type,
                vaultRelativePath = path,
                caption = caption,
                contentHash = hash,
                capturedAtMillis = System.currentTimeMillis(),
                mimeType = mimeType,
            ),
        )
        // Leaves are read back after the insert, so the new shot's hash is included, in the order
        // getForFolder returns the rows.
        val leaves = shotDao.getForFolder(folderId).map { it.contentHash }
        // Only the fingerprint changes. All other fields come from the row read at the start of
        // this call.
        val updated = folder.copy(fingerprint = fingerprintFromLeaves(leaves))
        folderDao.update(updated)
        // The log detail carries the caption and the new short fingerprint, which records the root
        // after each addition.
        logDao.insert(
            IntegrityLogEntity(
                folderId = folderId,
                event = "shot_added",
                detail = "$caption · корень ${updated.fingerprint}",
                atMillis = System.currentTimeMillis(),
            ),
        )
        updated
    }

    /**
     * The remote steps run strictly in sequence: user, record, one upload per shot, payment call,
     * then protocol creation. A failure at any step throws and skips the local updates below.
     */
    suspend fun createProtocolForFolder(folderId: String): ProtocolResult = withContext(Dispatchers.IO) {
        val folder = folderDao.getById(folderId) ?: error("Запись не найдена")
        val shots = shotDao.getForFolder(folderId)
        // A folder with no shots throws IllegalStateException before any network call.
        check(shots.isNotEmpty()) { "Нет файлов для протокола" }

        // The device id from prefs serves as both the user id and the record's deviceId, and
        // createUser is called on every invocation.
        val userId = prefs.getOrCreateDeviceId()
        api.createUser(userId)
        val recordResponse = api.createRecord(
            deviceId = userId,
            localFolderId = folderId,
            sceneId = folder.sceneId,
            title = folder.title,
            subtitle = folder.subtitle,
            capturedAt = formatIso(folder.capturedAtMillis),
        )
        // getString throws JSONException if the response lacks "id". That id ties every later call
        // to this remote record.
        val remoteRecordId = recordResponse.getString("id")

        // Each shot is decrypted from the vault and uploaded under a 1-based name, so a second
        // shot of MIME image/png goes up as file_2.png. Protocol shots from earlier runs are
        // uploaded too.
        shots.forEachIndexed { index, shot ->
            val bytes = vault.readAllBytes(shot.vaultRelativePath)
            val ext = extensionForMime(shot.mimeType)
            api.uploadFile(
                recordId = remoteRecordId,
                bytes = bytes,
                fileName = "file_${index + 1}.$ext",
                type = shot.type,
                caption = shot.caption,
                mimeType = shot.mimeType,
            )
        }

        api.payStub(remoteRecordId)
        val protocolJson = api.createProtocol(remoteRecordId)
        // accessPassword is mandatory and getString throws without it. The other three fields are
        // optional.
        val password = protocolJson.getString("accessPassword")
        // optString returns "" for a missing key, and takeIf turns blank values into null.
        val pdfUrl = protocolJson.optString("pdfUrl").takeIf { it.isNotBlank() }
        val verifyUrl = protocolJson.optString("verifyUrl").takeIf { it.isNotBlank() }
        val rootHash = protocolJson.optString("rootHash").takeIf { it.isNotBlank() }

        var pdfBytes: ByteArray? = null
        // Only when a PDF address is returned is the file downloaded, hashed and stored as a new
        // "protocol" shot. Otherwise pdfBytes stays null and no shot is added.
        if (pdfUrl != null) {
            pdfBytes = api.downloadBytes(pdfUrl)
            val hash = hasher.hashBytes(pdfBytes)
            val vaultPath = "$folderId/protocol_${UUID.randomUUID()}.pdf.bin"
            vault.writeEncrypted(vaultPath, pdfBytes)
            shotDao.insert(
                ShotEntity(
                    id = UUID.randomUUID().toString(),
                    folderId = folderId,
                    type = "protocol",
                    vaultRelativePath = vaultPath,
                    caption = "Протокол БылоТак",
                    contentHash = hash,
                    capturedAtMillis = System.currentTimeMillis(),
                    mimeType = "application/pdf",
                ),
            )
        }

        // This copies the folder as read at the start of this call, setting the protocol flag and
        // password, and the fingerprint over every shot now stored, the PDF included. The same
        // password is also kept in prefs under the folder id.
        val leaves = shotDao.getForFolder(folderId).map { it.contentHash }
        folderDao.update(folder.copy(hasProtocol = true, protocolPassword = password, fingerprint = fingerprintFromLeaves(leaves)))
        prefs.setProtocolPassword(folderId, password)
        logDao.insert(
            IntegrityLogEntity(
                folderId = folderId,
                event = "protocol_created",
                detail = "Протокол сгенерирован",
                atMillis = System.currentTimeMillis(),
            ),
        )

        // The result passes the server values through unchanged, plus the downloaded PDF bytes or
        // null.
        ProtocolResult(
            password = password,
            pdfUrl = pdfUrl,
            verifyUrl = verifyUrl,
            rootHash = rootHash,
            pdfBytes = pdfBytes,
        )
    }

    /**
     * Fails with IllegalStateException when the folder has no "protocol" shot, for example when
     * protocol creation returned no PDF address.
     */
    suspend fun exportProtocolPdfUri(context: Context, folderId: String): Uri = withContext(Dispatchers.IO) {
        val shots = shotDao.getForFolder(folderId)
        // When several protocols exist, the last one in the order getForFolder returns is used.
        val protocolShot = shots.lastOrNull { it.type == "protocol" } ?: error("PDF протокола не найден")
        val exportDir = File(context.cacheDir, "exports").apply { mkdirs() }
        // The name is fixed per folder, so each export replaces the previous file instead of
        // adding a new one.
        val outFile = File(exportDir, "protocol_$folderId.pdf")
        if (outFile.exists()) outFile.delete()
        vault.exportPlainCopy(protocolShot.vaultRelativePath, outFile)
        // getUriForFile needs a provider registered under "<package>.fileprovider" whose paths
        // include the cache "exports" directory, otherwise it throws IllegalArgumentException.
        FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", outFile)
    }

    /**
     * The folder row goes in first, then the shots that reference it, then one "created" log entry
     * stamped with the same time as the folder.
     */
    private suspend fun insertFolderAndShots(
        folderId: String,
        scene: SceneType,
        title: String,
        subtitle: String,
        now: Long,
        fingerprint: String,
        deal: DealDraft?,
        shots: List<ShotEntity>,
        eventDetail: String,
    ) {
        // Lock state comes from the scene default. Deal fields are null when no draft is given,
        // and every new folder starts without a protocol or password.
        folderDao.insert(
            FolderEntity(
                id = folderId,
                sceneId = scene.id,
                title = title,
                subtitle = subtitle,
                capturedAtMillis = now,
                locked = scene.lockedByDefault,
                dealWhat = deal?.what,
                dealWhen = deal?.whenText,
                dealPrice = deal?.price,
                fingerprint = fingerprint,
                hasProtocol = false,
                protocolPassword = null,
            ),
        )
        shotDao.insertAll(shots)
        logDao.insert(
            IntegrityLogEntity(
                folderId = folderId,
                event = "created",
                detail = eventDetail,
                atMillis = now,
            ),
        )
    }

    /**
     * Unlike the suspend methods, this reads on the caller's thread without switching to the IO
     * dispatcher.
     */
    fun readShotBytes(shot: ShotEntity): ByteArray = vault.readAllBytes(shot.vaultRelativePath)

    /**
     * Every fingerprint in this class comes from this helper, so stored and recomputed
     * fingerprints use the same steps.
     */
    private fun fingerprintFromLeaves(hashes: List<String>): String =
        hasher.shortFingerprint(hasher.merkleRoot(hashes))

    /**
     * Locked folders throw IllegalStateException before anything is written. The archive holds
     * passport.json, passport.txt and one entry per shot under files/.
     */
    suspend fun buildShareUri(context: Context, folderId: String): Uri = withContext(Dispatchers.IO) {
        val folder = folderDao.getById(folderId) ?: error("Запись не найдена")
        check(!folder.locked) { "Эта запись только для вас" }
        val shots = shotDao.getForFolder(folderId)
        val leaves = shots.map { it.contentHash }
        // The root is recomputed from the current shots, while folder.fingerprint is the stored
        // value, and both go into the passport.
        val root = hasher.merkleRoot(leaves)
        val cacheDir = File(context.cacheDir, "exports").apply { mkdirs() }
        // The file name uses the stored fingerprint, and any existing file with that name is
        // deleted first.
        val zipFile = File(cacheDir, "gartania_${folder.fingerprint}.zip")
        if (zipFile.exists()) zipFile.delete()

        // use closes the zip stream even when a write throws, leaving whatever was written so far
        // in the cache file.
        ZipOutputStream(zipFile.outputStream()).use { zos ->
            val passport = JSONObject().apply {
                put("title", folder.title)
                put("subtitle", folder.subtitle)
                put("scene", folder.sceneId)
                put("capturedAt", formatDate(folder.capturedAtMillis))
                put("fingerprint", folder.fingerprint)
                put("rootHash", root)
                put("hashAlg", "GOST R 34.11-2012 (Streebog-512) + Merkle")
                put("hasProtocol", folder.hasProtocol)
                put("note", "Время с телефона. Хеш каждого файла → корень Merkle. Файлы нельзя стереть в приложении.")
            }
            val shotArr = JSONArray()
            shots.forEach { shot ->
                shotArr.put(
                    JSONObject().apply {
                        put("caption", shot.caption)
                        put("type", shot.type)
                        put("contentHash", shot.contentHash)
                        put("fingerprint", hasher.shortFingerprint(shot.contentHash))
                        put("capturedAt", formatDate(shot.capturedAtMillis))
                    },
                )
            }
            passport.put("shots", shotArr)
            // The JSON is indented by two spaces per level and encoded as UTF-8.
            val jsonBytes = passport.toString(2).toByteArray(Charsets.UTF_8)
            zos.putNextEntry(ZipEntry("passport.json"))
            zos.write(jsonBytes)
            zos.closeEntry()

            // This is the human-readable counterpart of passport.json, listing each shot with its
            // 1-based number, caption, type and full content hash.
            val humanText = buildString {
                appendLine("БылоТак — паспорт записи")
                appendLine(folder.title)
                appendLine(folder.subtitle)
                appendLine("Когда: ${formatDate(folder.capturedAtMillis)}")
                appendLine("Отпечаток (короткий): ${folder.fingerprint}")
                appendLine("Корень Merkle (Стрибог-512): $root")
                appendLine("")
                shots.forEachIndexed { index, shot ->
                    appendLine("${index + 1}. ${shot.caption} [${shot.type}]")
                    appendLine("   H: ${shot.contentHash}")
                }
            }.toByteArray(Charsets.UTF_8)
            zos.putNextEntry(ZipEntry("passport.txt"))
            zos.write(humanText)
            zos.closeEntry()

            shots.forEachIndexed { index, shot ->
                val ext = extensionForMime(shot.mimeType)
                // Index 0 of type photo with MIME image/jpeg becomes files/01_photo.jpg. %02d pads
                // to two digits, so shot 100 gives "100".
                zos.putNextEntry(ZipEntry("files/%02d_%s.%s".format(index + 1, shot.type, ext)))
                // Each shot is decrypted fully into memory before it is written to the entry.
                zos.write(vault.readAllBytes(shot.vaultRelativePath))
                zos.closeEntry()
            }
        }

        FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", zipFile)
    }

    companion object {
        /**
         * A new formatter is built on each call and uses the device's default time zone, with
         * day.month.year, then the 24-hour time with seconds.
         */
        fun formatDate(millis: Long): String =
            SimpleDateFormat("dd.MM.yyyy, HH:mm:ss", Locale("ru", "RU")).format(Date(millis))

        // The trailing 'Z' marks UTC, so the formatter must run in UTC.
        fun formatIso(millis: Long): String =
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
                .apply { timeZone = TimeZone.getTimeZone("UTC") }
                .format(Date(millis))

        /**
         * The index is printed as passed, and callers pass 1-based values. "photo" and any unknown
         * type fall through to "Кадр".
         */
        fun labelForType(type: String, index: Int): String = when (type) {
            "screen" -> "Запись экрана $index"
            "video" -> "Видео $index"
            "document" -> "Документ $index"
            "protocol" -> "Протокол"
            else -> "Кадр $index"
        }

        /**
         * Unknown types are returned unchanged as their own label.
         */
        fun typeLabelRu(type: String): String = when (type) {
            "chat_snapshot" -> "Чат"
            "screen" -> "Экран"
            "web_snapshot" -> "Сайт"
            "photo" -> "Фото"
            "video" -> "Видео"
            "document" -> "Документ"
            "protocol" -> "Протокол"
            else -> type
        }
    }
}

/**
 * Only the top-level prefix is checked, so text/plain or application/pdf both map to "document".
 */
fun mimeToShotType(mimeType: String): String = when {
    mimeType.startsWith("image/") -> "photo"
    mimeType.startsWith("video/") -> "video"
    else -> "document"
}

/**
 * The first matching branch wins, so order matters: "video/mp4" gives mp4, "image/jpeg" gives jpg,
 * and "application/vnd.openxmlformats-officedocument.wordprocessingml.document" gives docx.
 * Anything unmatched gives bin.
 */
fun extensionForMime(mimeType: String): String = when {
    mimeType.contains("mp4") -> "mp4"
    mimeType.contains("webm") -> "webm"
    mimeType.contains("quicktime") || mimeType.contains("mov") -> "mov"
    mimeType.contains("pdf") -> "pdf"
    mimeType.contains("png") -> "png"
    mimeType.contains("jpeg") || mimeType.contains("jpg") -> "jpg"
    mimeType.contains("webp") -> "webp"
    mimeType.contains("text") -> "txt"
    mimeType.contains("wordprocessingml") || mimeType.contains("msword") -> "docx"
    mimeType.contains("spreadsheetml") || mimeType.contains("ms-excel") -> "xlsx"
    else -> "bin"
}

/**
 * Bitmap.compress expects a quality from 0 to 100. The JPEG output is gathered in memory and
 * returned as a byte array.
 */
fun Bitmap.toJpegBytes(quality: Int = 90): ByteArray {
    val stream = ByteArrayOutputStream()
    compress(Bitmap.CompressFormat.JPEG, quality, stream)
    return stream.toByteArray()
}
