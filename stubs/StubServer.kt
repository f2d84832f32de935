// A stand-in for the app's server, which is not to be had here: a small HTTP server on loopback,
// written from the calls GartaNiaApi makes. It keeps devices, records and files in memory, hashes
// each file with Streebog-512, builds the protocol PDF (PDFBox) over their Merkle root, renders a
// plain PNG of a fetched page, and checks a protocol by its token and password. Its billing is a
// stand-in too: it answers unpaid until a test's own call to setPaid(true).
package ru.gartania.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.Font
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.security.SecureRandom
import java.time.Duration
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import javax.imageio.ImageIO
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.font.PDType0Font
import org.json.JSONArray
import org.json.JSONObject
import ru.gartania.app.integrity.ContentHasher

class StubServer(port: Int = 0) {
    private class StoredFile(val caption: String, val type: String, val hash: String)
    private class Record(val id: String, val title: String, val capturedAt: String) {
        val files = mutableListOf<StoredFile>()
        var paid = false
    }
    private class Protocol(val record: Record, val password: String, val rootHash: String)

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val hasher = ContentHasher()
    private val random = SecureRandom()
    private val devices = ConcurrentHashMap.newKeySet<String>()
    private val records = ConcurrentHashMap<String, Record>()
    private val protocols = ConcurrentHashMap<String, Protocol>()
    private val blobs = ConcurrentHashMap<String, Pair<String, ByteArray>>()
    @Volatile private var billingPays = false

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    /** The billing stand-in: only a test's own call makes it answer paid. */
    fun setPaid(paid: Boolean) {
        billingPays = paid
    }

    fun start(): StubServer = apply {
        server.executor = Executors.newCachedThreadPool()
        server.createContext("/") { ex ->
            try {
                route(ex)
            } catch (e: Exception) {
                reply(ex, 400, JSONObject().put("error", e.message ?: "Неверный запрос"))
            }
        }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun route(ex: HttpExchange) {
        val path = ex.requestURI.path.trimEnd('/').split('/').drop(1)
        val post = ex.requestMethod == "POST"
        when {
            post && path == listOf("users", "device") -> {
                val deviceId = json(ex).getString("deviceId")
                devices += deviceId
                reply(ex, 200, JSONObject().put("id", deviceId))
            }
            post && path == listOf("records") -> {
                val body = json(ex)
                if (body.getString("deviceId") !in devices) return fail(ex, 404, "Устройство не зарегистрировано")
                val record = Record(UUID.randomUUID().toString(), body.getString("title"), body.optString("capturedAt"))
                records[record.id] = record
                reply(ex, 200, JSONObject().put("id", record.id))
            }
            post && path.size == 3 && path[0] == "records" && path[2] == "files" -> {
                val record = records[path[1]] ?: return fail(ex, 404, "Запись не найдена")
                val parts = multipart(ex)
                val bytes = parts["file"] ?: return fail(ex, 400, "Нет файла")
                val file = StoredFile(parts["caption"]?.toString(Charsets.UTF_8).orEmpty(), parts["type"]?.toString(Charsets.UTF_8).orEmpty(), hasher.hashBytes(bytes))
                synchronized(record) { record.files += file }
                reply(ex, 200, JSONObject().put("id", UUID.randomUUID().toString()).put("hash", file.hash))
            }
            post && path.size == 4 && path[0] == "records" && path[2] == "protocol" && path[3] == "pay" -> {
                val record = records[path[1]] ?: return fail(ex, 404, "Запись не найдена")
                if (!billingPays) return fail(ex, 402, "Оплата не прошла")
                record.paid = true
                reply(ex, 200, JSONObject().put("paid", true))
            }
            post && path.size == 3 && path[0] == "records" && path[2] == "protocol" -> {
                val record = records[path[1]] ?: return fail(ex, 404, "Запись не найдена")
                if (!record.paid) return fail(ex, 402, "Протокол не оплачен")
                if (record.files.isEmpty()) return fail(ex, 409, "В записи нет файлов")
                val protocol = Protocol(record, secret(8), hasher.merkleRoot(record.files.map { it.hash }))
                val token = secret(16)
                protocols[token] = protocol
                val verifyUrl = "${origin(ex)}/verify/$token"
                val pdfUrl = store("application/pdf", pdf(protocol, token, verifyUrl), ex)
                reply(
                    ex, 200,
                    JSONObject().put("accessPassword", protocol.password).put("pdfUrl", pdfUrl)
                        .put("verifyUrl", verifyUrl).put("rootHash", protocol.rootHash),
                )
            }
            !post && path.size == 2 && path[0] == "blobs" -> {
                val (mime, bytes) = blobs[path[1]] ?: return fail(ex, 404, "Файл не найден")
                send(ex, 200, mime, bytes)
            }
            post && path == listOf("web-snapshot") -> {
                val url = json(ex).getString("url")
                val page = runCatching {
                    HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).followRedirects(HttpClient.Redirect.NORMAL).build()
                        .send(HttpRequest.newBuilder(URI(url)).timeout(Duration.ofSeconds(20)).build(), HttpResponse.BodyHandlers.ofString())
                }.getOrNull()
                if (page == null || page.statusCode() !in 200..299) return fail(ex, 502, "Не удалось открыть страницу")
                val title = Regex("(?is)<title[^>]*>(.*?)</title>").find(page.body())?.groupValues?.get(1)?.trim().orEmpty()
                reply(ex, 200, JSONObject().put("imageUrl", store("image/png", snapshotPng(title, url), ex)).put("pageTitle", title))
            }
            post && path == listOf("verify", "login") -> {
                val body = json(ex)
                val protocol = protocols[body.optString("token")]?.takeIf { it.password == body.optString("password") }
                    ?: return fail(ex, 403, "Неверный токен или пароль")
                val files = JSONArray()
                protocol.record.files.forEach { files.put(JSONObject().put("caption", it.caption).put("type", it.type).put("hash", it.hash)) }
                reply(
                    ex, 200,
                    JSONObject().put(
                        "protocol",
                        JSONObject().put("rootHash", protocol.rootHash).put("title", protocol.record.title)
                            .put("capturedAt", protocol.record.capturedAt).put("files", files),
                    ),
                )
            }
            !post && path.size == 2 && path[0] == "verify" -> {
                val protocol = protocols[path[1]] ?: return fail(ex, 404, "Протокол не найден")
                val password = ex.requestURI.rawQuery?.substringAfter("password=", "")?.let { URLDecoder.decode(it, Charsets.UTF_8) }
                val body = when (password) {
                    null -> ""
                    protocol.password -> "<p>Корень Merkle (Стрибог-512): ${protocol.rootHash}</p><ol>" +
                        protocol.record.files.joinToString("") { "<li>${html(it.caption)} [${it.type}]<br>${it.hash}</li>" } + "</ol>"
                    else -> "<p>Неверный пароль</p>"
                }
                val page = "<!doctype html><html><head><meta charset=\"utf-8\"><title>Проверка протокола</title></head><body>" +
                    "<h1>${html(protocol.record.title)}</h1><form method=\"get\"><input type=\"password\" name=\"password\">" +
                    "<button>Проверить</button></form>$body</body></html>"
                send(ex, 200, "text/html; charset=utf-8", page.toByteArray())
            }
            else -> fail(ex, 404, "Нет такого адреса")
        }
    }

    private fun pdf(protocol: Protocol, token: String, verifyUrl: String): ByteArray {
        val record = protocol.record
        val lines = listOf("Протокол фиксации", record.title, "Время съёмки: ${record.capturedAt}", "") +
            record.files.flatMapIndexed { i, f -> listOf("${i + 1}. ${f.caption} [${f.type}]") + f.hash.chunked(64).map { "   $it" } } +
            listOf("", "Корень Merkle (Стрибог-512):") + protocol.rootHash.chunked(64) +
            listOf("Токен: $token", "Проверка: $verifyUrl")
        PDDocument().use { doc ->
            val font = PDType0Font.load(doc, File("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf"))
            lines.chunked(48).forEach { pageLines ->
                val page = PDPage()
                doc.addPage(page)
                PDPageContentStream(doc, page).use { text ->
                    text.beginText()
                    text.setFont(font, 10f)
                    text.setLeading(15f)
                    text.newLineAtOffset(50f, 750f)
                    pageLines.forEach { text.showText(it); text.newLine() }
                    text.endText()
                }
            }
            return ByteArrayOutputStream().also { doc.save(it) }.toByteArray()
        }
    }

    /** No browser engine here: the page's stand-in image shows its title and address. */
    private fun snapshotPng(title: String, url: String): ByteArray {
        val image = BufferedImage(800, 450, BufferedImage.TYPE_INT_RGB)
        val g = image.createGraphics()
        g.color = Color.WHITE
        g.fillRect(0, 0, image.width, image.height)
        g.color = Color.BLACK
        g.font = Font(Font.SANS_SERIF, Font.BOLD, 28)
        g.drawString(title.ifBlank { "(без заголовка)" }, 30, 80)
        g.font = Font(Font.SANS_SERIF, Font.PLAIN, 18)
        g.drawString(url, 30, 130)
        g.dispose()
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    private fun store(mime: String, bytes: ByteArray, ex: HttpExchange): String {
        val id = UUID.randomUUID().toString()
        blobs[id] = mime to bytes
        return "${origin(ex)}/blobs/$id"
    }

    /** Links use the host and port that the request came to. */
    private fun origin(ex: HttpExchange) = "http://" + (ex.requestHeaders.getFirst("Host") ?: "127.0.0.1:${server.address.port}")

    private fun secret(length: Int) = (1..length).map { "0123456789abcdefghjkmnpqrstuvwxyz"[random.nextInt(33)] }.joinToString("")

    private fun html(text: String) = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

    private fun json(ex: HttpExchange) = JSONObject(ex.requestBody.readBytes().toString(Charsets.UTF_8))

    /** multipart/form-data: each part's name and its bytes. */
    private fun multipart(ex: HttpExchange): Map<String, ByteArray> {
        val boundary = ex.requestHeaders.getFirst("Content-Type")?.substringAfter("boundary=", "")
        require(!boundary.isNullOrBlank()) { "Ожидалась форма multipart" }
        // ISO-8859-1 maps every byte to one char and back, so the file's bytes survive the split.
        val body = ex.requestBody.readBytes().toString(Charsets.ISO_8859_1)
        return body.split("--$boundary").mapNotNull { part ->
            val head = part.substringBefore("\r\n\r\n", "")
            val name = Regex("name=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: return@mapNotNull null
            name to part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
        }.toMap()
    }

    private fun fail(ex: HttpExchange, code: Int, message: String) = reply(ex, code, JSONObject().put("error", message))

    private fun reply(ex: HttpExchange, code: Int, body: JSONObject) =
        send(ex, code, "application/json; charset=utf-8", body.toString().toByteArray())

    private fun send(ex: HttpExchange, code: Int, mime: String, bytes: ByteArray) {
        ex.responseHeaders.add("Content-Type", mime)
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
}

/** Starts the stand-in alone: the port is the first argument (3001 by default). */
fun main(args: Array<String>) {
    val server = StubServer(args.firstOrNull()?.toInt() ?: 3001).start()
    println("Stand-in server on ${server.baseUrl}")
}
