/*
 * Calls RecordsRepository directly, without UI. Appending a shot must update the folder
 * fingerprint and the integrity log. Saves or appends with nothing to keep must fail with their
 * own messages before any folder is written.
 */
package ru.gartania.app

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.gartania.app.data.SceneType
import ru.gartania.app.data.db.GartaNiaDatabase

@RunWith(RobolectricTestRunner::class)
class RepositoryTest {
    /**
     * These are getters, so every use reads the container of the current application.
     */
    private val repo get() = app.container.repository
    private val hasher get() = app.container.hasher

    /**
     * Runs a suspend block and returns the message of what it threw, or null if it finished.
     */
    private fun failure(block: suspend () -> Unit) = runCatching { runBlocking { block() } }.exceptionOrNull()?.message

    @Test
    fun appendedShotIsStoredAndTheFingerprintCoversAllShots() = runBlocking {
        val id = repo.createFolderFromMedia(SceneType.ACCEPTANCE, "Приёмка", "Работа", listOf(document("акт")))
        val before = repo.observeFolder(id).first()!!.fingerprint
        val updated = repo.appendShotToFolder(id, byteArrayOf(9, 9), "Недоделка", "photo", "image/jpeg")
        val shots = repo.observeShots(id).first()
        // The document drafted with an empty caption is named "Документ 1", and the appended shot
        // keeps its own caption.
        assertEquals(listOf("Документ 1", "Недоделка"), shots.map { it.caption })
        assertArrayEquals(byteArrayOf(9, 9), repo.readShotBytes(shots[1]))
        val expected = hasher.shortFingerprint(hasher.merkleRoot(shots.map { it.contentHash }))
        assertEquals(expected, updated.fingerprint)
        assertEquals(expected, repo.observeFolder(id).first()!!.fingerprint)
        // The fingerprint must change once the new shot's hash joins the root.
        assertNotEquals(before, expected)
        val log = GartaNiaDatabase.get(app).integrityLogDao().forFolder(id)
        // The first entry the log gives for this folder must be the append's "shot_added".
        assertEquals("shot_added", log.first().event)
    }

    @Test
    fun savesWithNothingToKeepAreRefusedBeforeAnyRow() {
        assertEquals("Добавьте хотя бы один файл", failure { repo.createFolderFromMedia(SceneType.RENT, "t", "s", emptyList()) })
        assertEquals("Добавьте реплики, скрин, видео или файлы", failure { repo.createChatFolder("t", emptyList(), null) })
        assertEquals("Нужен снимок страницы или вложения", failure { repo.createWebSnapshotFolder("t", "u", "p", "n", null) })
        assertEquals("Запись не найдена", failure { repo.appendShotToFolder("нет", byteArrayOf(1), "c", "photo", "image/jpeg") })
        // None of the refused calls may leave a folder titled "t" behind.
        assertTrue(runBlocking { repo.observeFolders().first() }.none { it.title == "t" })
    }
}
