/*
 * Connects the screens to the repository, the network api and the preferences held by an
 * AppContainer. Data to read is exposed as StateFlows or as main-thread flows. Each write action
 * launches in viewModelScope and raises the shared busy flag. It then calls the repository or api
 * and reports through message, protocolResult or callbacks, and lowers busy in finally. A message
 * stays set until clearMessage is called.
 */
package ru.gartania.app.presentation.vm

import android.content.Context
import android.net.Uri

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.stateIn

import ru.gartania.app.data.AppContainer
import ru.gartania.app.data.ChatLine
import ru.gartania.app.data.DealDraft
import ru.gartania.app.data.MediaDraft
import ru.gartania.app.data.ProtocolResult
import ru.gartania.app.data.SceneType
import ru.gartania.app.data.db.ShotEntity

class AppViewModel(private val container: AppContainer) : ViewModel() {
    /**
     * These three getters read the container on every access instead of holding a field.
     */
    private val repo get() = container.repository
    val api get() = container.api
    val prefs get() = container.prefs

    /**
     * WhileSubscribed(5_000) keeps the upstream collected for five seconds after the last
     * subscriber leaves, so a quick resubscribe does not restart it. The initial null stands for
     * "not loaded yet".
     */
    val onboardingDone = prefs.isOnboardingDone
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    /**
     * Screens see an empty list until the repository's first emission.
     */
    val folders = repo.observeFolders()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * One flag is shared by every action below; each sets it true on start and false in its own
     * finally.
     */
    private val _busy = MutableStateFlow(false)
    val busy: StateFlow<Boolean> = _busy

    private val _message = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = _message

    private val _protocolResult = MutableStateFlow<ProtocolResult?>(null)
    val protocolResult: StateFlow<ProtocolResult?> = _protocolResult

    fun completeOnboarding() {
        viewModelScope.launch { prefs.setOnboardingDone() }
    }

    // Room emits on its query thread; flowOn(Main) hands each value to the screens on the main
    // thread, as stateIn does for folders, whatever dispatcher their effects run on (UI tests run
    // them unconfined).
    fun observeFolder(id: String) = repo.observeFolder(id).flowOn(Dispatchers.Main)
    fun observeShots(id: String) = repo.observeShots(id).flowOn(Dispatchers.Main)
    /**
     * This is not a suspend function, so the read runs on whatever thread calls it.
     */
    fun readShot(shot: ShotEntity): ByteArray = repo.readShotBytes(shot)

    fun savePhotos(
        scene: SceneType,
        title: String,
        photos: List<Pair<ByteArray, String>>,
        deal: DealDraft?,
        onDone: (String) -> Unit,
    ) {
        // Each (bytes, caption) pair becomes a MediaDraft with kind "photo" and mime "image/jpeg".
        saveMedia(
            scene = scene,
            title = title,
            media = photos.map { (bytes, caption) -> MediaDraft(bytes, caption, "photo", "image/jpeg") },
            deal = deal,
            onDone = onDone,
        )
    }

    fun saveMedia(
        scene: SceneType,
        title: String,
        media: List<MediaDraft>,
        deal: DealDraft?,
        onDone: (String) -> Unit,
    ) {
        viewModelScope.launch {
            _busy.value = true
            try {
                // A blank title falls back to a default built from scene.title, which also serves
                // as the subtitle.
                val id = repo.createFolderFromMedia(
                    scene = scene,
                    title = title.ifBlank { "Новая · ${scene.title}" },
                    subtitle = scene.title,
                    media = media,
                    deal = deal,
                )
                _message.value = "Записали в сейф"
                // onDone runs only after a successful save and after the success message is set.
                // If onDone throws, the catch below replaces that message with the exception's
                // text.
                onDone(id)
            } catch (e: Exception) {
                // catch (Exception) also catches CancellationException, so a save cancelled with
                // viewModelScope still writes a message.
                _message.value = e.message ?: "Не получилось сохранить"
            } finally {
                _busy.value = false
            }
        }
    }

    /**
     * The optional parameters come after onDone, so callers that pass a trailing lambda must name
     * them.
     */
    fun saveChat(
        title: String,
        lines: List<ChatLine>,
        screenshot: ByteArray?,
        onDone: (String) -> Unit,
        screenVideo: ByteArray? = null,
        screenshotMime: String = "image/jpeg",
        attachments: List<MediaDraft> = emptyList(),
    ) {
        viewModelScope.launch {
            _busy.value = true
            try {
                // A blank title is replaced by a fixed default before the folder is created.
                val id = repo.createChatFolder(
                    title = title.ifBlank { "Переписка" },
                    lines = lines,
                    screenshotBytes = screenshot,
                    screenVideoBytes = screenVideo,
                    screenshotMime = screenshotMime,
                    attachments = attachments,
                )
                _message.value = "Переписку зафиксировали"
                onDone(id)
            } catch (e: Exception) {
                _message.value = e.message ?: "Не получилось сохранить"
            } finally {
                _busy.value = false
            }
        }
    }

    fun saveWeb(
        title: String,
        url: String,
        pageTitle: String,
        note: String,
        screenshot: ByteArray?,
        onDone: (String) -> Unit,
        screenshotMime: String = "image/jpeg",
        attachments: List<MediaDraft> = emptyList(),
    ) {
        viewModelScope.launch {
            _busy.value = true
            try {
                // A blank title gets a fixed default, while url, pageTitle and note pass through
                // unchanged.
                val id = repo.createWebSnapshotFolder(
                    title = title.ifBlank { "Снимок страницы" },
                    url = url,
                    pageTitle = pageTitle,
                    note = note,
                    screenshotBytes = screenshot,
                    screenshotMime = screenshotMime,
                    attachments = attachments,
                )
                _message.value = "Страницу сняли"
                onDone(id)
            } catch (e: Exception) {
                _message.value = e.message ?: "Не получилось сохранить"
            } finally {
                _busy.value = false
            }
        }
    }

    /**
     * Failures go to onError rather than to message, and the result is only handed back, not
     * saved. The caller decides whether to pass the bytes to saveWeb.
     */
    fun fetchServerWebSnapshot(
        url: String,
        onProgress: (String) -> Unit,
        onResult: (bytes: ByteArray, pageTitle: String?) -> Unit,
        onError: (String) -> Unit,
    ) {
        viewModelScope.launch {
            _busy.value = true
            try {
                onProgress("Запрос снимка на сервере…")
                // Both network calls run on Dispatchers.IO, and the callbacks run back on
                // viewModelScope's dispatcher.
                val json = withContext(Dispatchers.IO) { api.webSnapshot(url) }
                val imageUrl = json.optString("imageUrl")
                // optString yields "" for a missing key, so a missing imageUrl and an empty one
                // both fail here.
                if (imageUrl.isBlank()) error("Сервер не вернул imageUrl")
                onProgress("Скачиваем изображение…")
                val bytes = withContext(Dispatchers.IO) { api.downloadBytes(imageUrl) }
                // A blank or missing pageTitle reaches onResult as null.
                val title = json.optString("pageTitle").ifBlank { null }
                onResult(bytes, title)
            } catch (e: Exception) {
                onError(e.message ?: "Серверный снимок не удался")
            } finally {
                _busy.value = false
            }
        }
    }

    fun createProtocol(folderId: String) {
        viewModelScope.launch {
            _busy.value = true
            // The previous result is cleared before the call, so observers never see an old
            // protocol while a new one is being made. After a failure it stays null.
            _protocolResult.value = null
            try {
                val result = repo.createProtocolForFolder(folderId)
                _protocolResult.value = result
                // The password from the result is shown to the user inside the message text.
                _message.value = "Протокол готов. Пароль: ${result.password}"
            } catch (e: Exception) {
                _message.value = e.message ?: "Не удалось сделать протокол"
            } finally {
                _busy.value = false
            }
        }
    }

    fun shareProtocolPdf(context: Context, folderId: String, onUri: (Uri) -> Unit) {
        viewModelScope.launch {
            _busy.value = true
            try {
                // If the export throws, onUri is not called and only the message is set.
                val uri = repo.exportProtocolPdfUri(context, folderId)
                onUri(uri)
            } catch (e: Exception) {
                _message.value = e.message ?: "PDF недоступен"
            } finally {
                _busy.value = false
            }
        }
    }

    fun verifyLogin(
        token: String,
        password: String,
        onResult: (root: String) -> Unit,
        onError: (String) -> Unit,
    ) {
        viewModelScope.launch {
            _busy.value = true
            try {
                val json = withContext(Dispatchers.IO) {
                    // Only the token is trimmed; the password is sent as entered.
                    api.verifyLogin(token.trim(), password)
                }
                // The nested protocol.rootHash wins whenever a "protocol" object exists, because
                // optString returns "" rather than null. For example,
                // {"protocol":{},"rootHash":"x"} gives "" and ends in onError. The top-level key
                // is used only when "protocol" is absent.
                val root = json.optJSONObject("protocol")?.optString("rootHash")
                    ?: json.optString("rootHash")
                if (root.isNullOrBlank()) onError("Ответ без rootHash") else onResult(root)
            } catch (e: Exception) {
                onError(e.message ?: "Проверка не удалась")
            } finally {
                _busy.value = false
            }
        }
    }

    /**
     * The repository may return a null Uri, which is passed on to onUri as is.
     */
    fun shareFolder(context: Context, folderId: String, onUri: (Uri?) -> Unit) {
        viewModelScope.launch {
            _busy.value = true
            try {
                val uri = repo.buildShareUri(context, folderId)
                onUri(uri)
            } catch (e: Exception) {
                _message.value = e.message ?: "Нельзя поделиться"
            } finally {
                _busy.value = false
            }
        }
    }

    fun clearMessage() {
        _message.value = null
    }

    fun clearProtocolResult() {
        _protocolResult.value = null
    }
}
