/*
 * Wraps the backend's HTTP endpoints in synchronous OkHttp calls that each return a parsed
 * JSONObject or throw. Each public method builds a request against the trimmed base URL, mostly
 * through postJson or getJson, and executeJson reads the body, turns a failed status into
 * IllegalStateException carrying the server's "error" text, and parses the rest. Loopback links in
 * server-supplied URLs are rewritten to the base URL's host before use, both in snapshot replies
 * and in downloads.
 */
package ru.gartania.app.data.api

import java.util.concurrent.TimeUnit

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

class GartaNiaApi(baseUrl: String) {
    private val root = baseUrl.trimEnd('/')
    private val host = java.net.URI(root).host
    /**
     * Reads and writes may each wait up to two minutes before the call fails with a timeout.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(60, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .writeTimeout(120, TimeUnit.SECONDS)
        .build()
    private val jsonMedia = "application/json; charset=utf-8".toMediaType()

    fun createUser(deviceId: String): JSONObject {
        val body = JSONObject().put("deviceId", deviceId).toString()
        return postJson("/users/device", body)
    }

    fun createRecord(
        deviceId: String,
        localFolderId: String?,
        sceneId: String,
        title: String,
        subtitle: String,
        capturedAt: String?,
        geoEnabled: Boolean = false,
        vpnEnabled: Boolean? = null
    ): JSONObject {
        // org.json's put with a null value removes the key, so a null localFolderId or capturedAt
        // is omitted rather than sent as null.
        val payload = JSONObject()
            .put("deviceId", deviceId)
            .put("localFolderId", localFolderId)
            .put("sceneId", sceneId)
            .put("title", title)
            .put("subtitle", subtitle)
            .put("capturedAt", capturedAt)
            .put("geoEnabled", geoEnabled)
        // vpnEnabled is left out entirely when null, whereas geoEnabled is always sent.
        if (vpnEnabled != null) {
            payload.put("vpnEnabled", vpnEnabled)
        }
        return postJson("/records", payload.toString())
    }

    fun uploadFile(
        recordId: String,
        bytes: ByteArray,
        fileName: String,
        type: String,
        caption: String,
        mimeType: String
    ): JSONObject {
        // The mime type is used both as the file part's content type and as a separate form field.
        val body = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart(
                "file",
                fileName,
                bytes.toRequestBody(mimeType.toMediaType())
            )
            .addFormDataPart("type", type)
            .addFormDataPart("caption", caption)
            .addFormDataPart("mimeType", mimeType)
            .build()
        // Built directly rather than through postJson, so this request carries no Accept header.
        val request = Request.Builder()
            .url("$root/records/$recordId/files")
            .post(body)
            .build()
        return executeJson(request)
    }

    /**
     * Both protocol calls send an empty JSON object as the body.
     */
    fun payStub(recordId: String): JSONObject = postJson("/records/$recordId/protocol/pay", "{}")

    fun createProtocol(recordId: String): JSONObject = postJson("/records/$recordId/protocol", "{}")

    fun webSnapshot(url: String): JSONObject {
        val body = JSONObject().put("url", url).toString()
        // The parsed reply is modified in place; blank or missing link fields are left as they
        // are.
        return postJson("/web-snapshot", body).also { json ->
            val img = json.optString("imageUrl", "")
            if (img.isNotBlank()) json.put("imageUrl", rewriteLocalhost(img))
            val report = json.optString("reportUrl", "")
            if (report.isNotBlank()) json.put("reportUrl", rewriteLocalhost(report))
        }
    }

    fun getConfig(): JSONObject = getJson("/config")

    fun verifyLogin(token: String, password: String): JSONObject {
        val body = JSONObject()
            .put("token", token)
            .put("password", password)
            .toString()
        return postJson("/verify/login", body)
    }

    fun downloadBytes(url: String): ByteArray {
        val rewritten = rewriteLocalhost(url)
        val request = Request.Builder().url(rewritten).get().build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) error("Загрузка не удалась: ${response.code}")
            return response.body?.bytes() ?: error("Пустой ответ")
        }
    }

    // Maps loopback links to the base URL's host: the emulator's alias for the host machine there.
    private fun rewriteLocalhost(url: String): String =
        url.replace("://localhost", "://$host")
            .replace("://127.0.0.1", "://$host")

    private fun postJson(path: String, jsonBody: String): JSONObject {
        val request = Request.Builder()
            .url("$root$path")
            .post(jsonBody.toRequestBody(jsonMedia))
            .header("Accept", "application/json")
            .build()
        return executeJson(request)
    }

    private fun getJson(path: String): JSONObject {
        val request = Request.Builder()
            .url("$root$path")
            .get()
            .header("Accept", "application/json")
            .build()
        return executeJson(request)
    }

    private fun executeJson(request: Request): JSONObject {
        // use closes the response on every path, including when error throws.
        client.newCall(request).execute().use { response ->
            val text = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                // A non-JSON error body or one without "error" yields null or blank, so the
                // message falls back to the status code, e.g. "Ошибка API 502".
                val message = runCatching { JSONObject(text).optString("error") }.getOrNull()
                    ?.takeIf { it.isNotBlank() }
                    ?: "Ошибка API ${response.code}"
                error(message)
            }
            // An empty successful body yields an empty object; a non-empty body that is not JSON
            // throws JSONException.
            return if (text.isBlank()) JSONObject() else JSONObject(text)
        }
    }
}
