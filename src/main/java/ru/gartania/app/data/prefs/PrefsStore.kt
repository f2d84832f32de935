/*
 * Persists app settings in a Preferences DataStore named "settings": an onboarding flag, a lazily
 * created device id and per-folder protocol passwords. Reads use the DataStore data flow, either
 * once via first() or as a live Flow, and writes go through edit. All passwords share one key
 * holding a JSON object string, so each write rewrites that whole map.
 */
package ru.gartania.app.data.prefs

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import org.json.JSONObject
import java.util.UUID

/**
 * The delegate keeps a single DataStore for this name, shared by every PrefsStore instance.
 */
private val Context.dataStore by preferencesDataStore(name = "settings")

class PrefsStore(private val context: Context) {
    private val onboardingDoneKey = booleanPreferencesKey("onboarding_done")
    private val deviceIdKey = stringPreferencesKey("device_id")
    // JSON object mapping folder id to its protocol password
    private val protocolPasswordsKey = stringPreferencesKey("protocol_passwords_json")

    // A missing key reads as false, so a fresh install reports onboarding as not done.
    val isOnboardingDone: Flow<Boolean> = context.dataStore.data.map { it[onboardingDoneKey] ?: false }

    suspend fun setOnboardingDone() {
        context.dataStore.edit { it[onboardingDoneKey] = true }
    }

    suspend fun getOrCreateDeviceId(): String {
        val current = context.dataStore.data.map { it[deviceIdKey] }.first()
        // A blank stored id is treated like a missing one and replaced.
        if (!current.isNullOrBlank()) return current
        val created = UUID.randomUUID().toString()
        context.dataStore.edit { it[deviceIdKey] = created }
        return created
    }

    suspend fun setProtocolPassword(folderId: String, password: String) {
        // Reading and rewriting the JSON inside one edit block makes the merge atomic with other
        // edits.
        context.dataStore.edit { prefs ->
            val current = prefs[protocolPasswordsKey]
            // A missing entry starts from an empty object, and putting an existing folder id
            // overwrites its old password.
            val json = JSONObject(current ?: "{}")
            json.put(folderId, password)
            prefs[protocolPasswordsKey] = json.toString()
        }
    }

    suspend fun getProtocolPassword(folderId: String): String? {
        val json = context.dataStore.data.map { it[protocolPasswordsKey] }.first() ?: return null
        // optString gives an empty string for an absent folder id, and ifBlank turns that, or a
        // blank password, into null.
        return JSONObject(json).optString(folderId).ifBlank { null }
    }

    fun observeProtocolPassword(folderId: String): Flow<String?> =
        context.dataStore.data.map { prefs ->
            val json = prefs[protocolPasswordsKey] ?: return@map null
            // Same lookup as getProtocolPassword, re-run on each DataStore emission.
            JSONObject(json).optString(folderId).ifBlank { null }
        }
}
