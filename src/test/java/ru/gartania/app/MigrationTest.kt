/*
 * Checks that a database left at schema version 1 opens through GartaNiaDatabase at version 2 with
 * its rows intact. The test first writes the old schema and one folder row with plain
 * SQLiteDatabase and stamps the file as version 1. Only then does it open the app's database,
 * which must upgrade that same file.
 */
package ru.gartania.app

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.gartania.app.data.db.GartaNiaDatabase

@RunWith(RobolectricTestRunner::class)
class MigrationTest {
    @Test
    fun versionOneDatabaseOpensAsVersionTwoWithItsRows() {
        // The schema of version 1: folders without the protocol columns.
        SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("gartania.db").apply { parentFile?.mkdirs() }, null).use { db ->
            db.execSQL(
                "CREATE TABLE folders (id TEXT NOT NULL, sceneId TEXT NOT NULL, title TEXT NOT NULL, subtitle TEXT NOT NULL, " +
                    "capturedAtMillis INTEGER NOT NULL, locked INTEGER NOT NULL, dealWhat TEXT, dealWhen TEXT, dealPrice TEXT, " +
                    "fingerprint TEXT NOT NULL, PRIMARY KEY(id))",
            )
            // shots and integrity_log are created too, so the upgrade meets the whole version 1
            // schema and not only the folders table.
            db.execSQL(
                "CREATE TABLE shots (id TEXT NOT NULL, folderId TEXT NOT NULL, type TEXT NOT NULL, vaultRelativePath TEXT NOT NULL, " +
                    "caption TEXT NOT NULL, contentHash TEXT NOT NULL, capturedAtMillis INTEGER NOT NULL, mimeType TEXT NOT NULL, " +
                    "immutable INTEGER NOT NULL, PRIMARY KEY(id), FOREIGN KEY(folderId) REFERENCES folders(id) ON UPDATE NO ACTION ON DELETE CASCADE)",
            )
            db.execSQL("CREATE INDEX index_shots_folderId ON shots (folderId)")
            db.execSQL(
                "CREATE TABLE integrity_log (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, folderId TEXT NOT NULL, " +
                    "event TEXT NOT NULL, detail TEXT NOT NULL, atMillis INTEGER NOT NULL)",
            )
            val row = ContentValues().apply {
                put("id", "f1"); put("sceneId", "oral"); put("title", "Старая запись"); put("subtitle", "Договорились")
                // dealWhen and dealPrice are left unset and stay null. Only dealWhat is checked
                // after the upgrade.
                put("capturedAtMillis", 1_700_000_000_000L); put("locked", 0); put("dealWhat", "Ремонт"); put("fingerprint", "ABCDEF12")
            }
            db.insert("folders", null, row)
            // Setting the SQLite user version to 1 makes the later open treat this file as an old
            // schema to upgrade.
            db.version = 1
        }

        val folder = runBlocking { GartaNiaDatabase.get(app).folderDao().getById("f1") }!!
        assertEquals(listOf("Старая запись", "Ремонт", "ABCDEF12"), listOf(folder.title, folder.dealWhat, folder.fingerprint))
        // The protocol columns that version 2 adds must read as no protocol and no password for
        // rows that predate them.
        assertFalse(folder.hasProtocol)
        assertNull(folder.protocolPassword)
        // After the open, the file itself reports version 2.
        assertEquals(2, GartaNiaDatabase.get(app).openHelper.readableDatabase.version)
    }
}
