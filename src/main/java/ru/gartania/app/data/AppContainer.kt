/*
 * Wires the data layer from one application context. The database, vault, hasher, prefs and API
 * client are each created once. The repository gets the database's three DAOs plus those same
 * shared instances.
 */
package ru.gartania.app.data

import android.content.Context
import ru.gartania.app.data.api.GartaNiaApi
import ru.gartania.app.data.db.GartaNiaDatabase
import ru.gartania.app.data.prefs.PrefsStore
import ru.gartania.app.data.vault.VaultStore
import ru.gartania.app.integrity.ContentHasher

class AppContainer(context: Context) {
    /**
     * Keeping the application context rather than the passed-in one stops these long-lived stores
     * from holding on to an Activity.
     */
    private val appContext = context.applicationContext
    private val database = GartaNiaDatabase.get(appContext)
    val vault = VaultStore(appContext)
    val hasher = ContentHasher()
    val prefs = PrefsStore(appContext)
    // The system property gartania.api points the app at another server (the stand-in on this machine).
    val api = GartaNiaApi(System.getProperty("gartania.api") ?: "http://10.0.2.2:3001")

    val repository = RecordsRepository(
        folderDao = database.folderDao(),
        shotDao = database.shotDao(),
        logDao = database.integrityLogDao(),
        vault = vault,
        hasher = hasher,
        api = api,
        prefs = prefs
    )
}
