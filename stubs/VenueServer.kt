// Stand-in for the venue's REST server (shared/API.md), used by the tests and by the start under
// Robolectric. Not the real server. This file holds the HTTPS transport, the entry points and the
// test hooks; the routes are in VenueApi.kt and VenuePayments.kt, the state in VenueModel.kt.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsParameters
import com.sun.net.httpserver.HttpsServer
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.security.KeyStore
import java.security.Security
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLParameters
import org.json.JSONObject

/** A refusal: answered as `extra` (or `{}`) with "detail" added, under `status`. */
class Fail(val status: Int, val detail: String, val extra: JSONObject? = null) : RuntimeException(detail)

fun fail(status: Int, detail: String, extra: JSONObject? = null): Nothing = throw Fail(status, detail, extra)

/**
 * The venue server: every seeded venue on one port, told apart by the Host header.
 * `start()` once, `reset()` before each test, `stop()` at the end.
 */
object VenueServer {
    const val COUNTER = "venue-one.example"
    const val HALL = "hall.tills.example"
    const val DEMO = "demo.tills.example"

    private val lock = Any()
    private var server: HttpsServer? = null
    private var pool: ExecutorService? = null
    private var venues: Map<String, Venue> = seed()

    private fun seed() = mapOf(COUNTER to counterVenue(COUNTER), HALL to hallVenue(HALL), DEMO to demoVenue(DEMO))

    val port: Int get() = server?.address?.port ?: -1

    /** Starts on `stub.address` (127.0.0.1):[port] with the key store of `stub.tls.keystore`; a second call is a no-op. */
    @Synchronized
    fun start(port: Int = 443): VenueServer {
        if (server != null) return this
        val path = System.getProperty("stub.tls.keystore", "target/stub-tls/server.p12")
        val password = "changeit".toCharArray()
        val loaded = KeyStore.getInstance("PKCS12").apply { FileInputStream(path).use { load(it, password) } }
        // Only the "venue" entry is offered, whatever else the store holds.
        val only = KeyStore.getInstance("PKCS12").apply {
            load(null, password)
            setKeyEntry("venue", loaded.getKey("venue", password), password, loaded.getCertificateChain("venue"))
        }
        // The JDK's own TLS, even where Robolectric has put Conscrypt first.
        val keys = jdk("SunJSSE", { KeyManagerFactory.getInstance("SunX509", it) }) {
            KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        }.apply { init(only, password) }
        val tls = jdk("SunJSSE", { SSLContext.getInstance("TLS", it) }) { SSLContext.getInstance("TLS") }
            .apply { init(keys.keyManagers, null, null) }
        primeTls(tls)
        val threads = Executors.newFixedThreadPool(6) { task -> Thread(task, "venue-stub").apply { isDaemon = true } }
        server = HttpsServer.create(InetSocketAddress(System.getProperty("stub.address", "127.0.0.1"), port), 64).apply {
            httpsConfigurator = object : HttpsConfigurator(tls) {
                // NIST groups only: under Robolectric JSSE would ask Conscrypt for X25519 keys, which
                // it cannot make for the JDK (setNamedGroups is JDK 20+; older JDKs keep their default).
                override fun configure(params: HttpsParameters) = params.setSSLParameters(tls.defaultSSLParameters.also { ssl ->
                    runCatching {
                        SSLParameters::class.java.getMethod("setNamedGroups", Array<String>::class.java)
                            .invoke(ssl, arrayOf("secp256r1", "secp384r1"))
                    }
                })
            }
            executor = threads
            createContext("/") { exchange -> try { handle(exchange) } finally { exchange.close() } }
            // Started from a daemon thread, so its dispatcher thread is a daemon too and a test JVM
            // can end without stop().
            Thread { start() }.apply { isDaemon = true; start(); join() }
        }
        pool = threads
        return this
    }

    /**
     * Robolectric puts Conscrypt first among the security providers; if the JDK's TLS classes first
     * load then, their EC curve table fails (Conscrypt refuses binary curves) and no handshake can
     * happen. So they load here once with the providers that stand before "SUN" set aside.
     */
    private fun primeTls(tls: SSLContext) = synchronized(Security::class.java) {
        val ahead = Security.getProviders().takeWhile { it.name != "SUN" }
        ahead.forEach { Security.removeProvider(it.name) }
        try {
            tls.createSSLEngine()
        } finally {
            ahead.forEachIndexed { index, provider -> Security.insertProviderAt(provider, index + 1) }
        }
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        pool?.shutdownNow()
        server = null
        pool = null
    }

    /** Restores the seeded state of every venue (tokens, bindings and settings included). */
    fun reset() = synchronized(lock) { venues = seed() }

    /** Test hook: the live settings of a venue; changes show in the next site/ reply. */
    fun site(host: String): SiteSettings = synchronized(lock) { checkNotNull(venues[host]) { host }.settings }

    /** Test hook: the venue's guest with this phone, as the server holds it. */
    fun guest(host: String, phone: String): Guest? = synchronized(lock) { venues[host]?.guests?.get(phone) }

    /** Test hook: expires every access token (and refresh tokens too when asked) of one or all venues. */
    fun expireTokens(host: String? = null, refreshToo: Boolean = false) = synchronized(lock) {
        venues.filterKeys { host == null || it == host }.values.forEach { venue ->
            venue.access.values.forEach { it.expires = 0 }
            if (refreshToo) venue.refresh.values.forEach { it.expires = 0 }
        }
    }

    private fun handle(exchange: HttpExchange) {
        val host = exchange.requestHeaders.getFirst("Host").orEmpty().substringBefore(':').lowercase()
        val uri = exchange.requestURI
        val raw = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        var status = 200
        var type = "application/json; charset=utf-8"
        val body: ByteArray = try {
            synchronized(lock) {
                val venue = venues[host] ?: fail(404, "Заведение не найдено.")
                val path = uri.rawPath
                when {
                    path.startsWith("/api/") -> {
                        val payload = if (raw.isBlank()) JSONObject() else runCatching { JSONObject(raw) }
                            .getOrElse { fail(400, "Тело запроса должно быть JSON-объектом.") }
                        val call = Call(venue, exchange.requestMethod, path.removePrefix("/api/"), query(uri.rawQuery),
                            payload, exchange.requestHeaders.getFirst("Authorization"))
                        venue.api(call).toString().toByteArray()
                    }
                    path.startsWith("/media/products/") && exchange.requestMethod == "GET" -> {
                        type = "image/png"
                        image(venue, path.removePrefix("/media/products/"))
                    }
                    path == "/" || path == "/login" || path == "/login/" -> {
                        type = "text/html; charset=utf-8"
                        page(venue).toByteArray()
                    }
                    else -> fail(404, "Не найдено.")
                }
            }
        } catch (refusal: Fail) {
            status = refusal.status
            type = "application/json; charset=utf-8"
            (refusal.extra ?: JSONObject()).put("detail", refusal.detail).toString().toByteArray()
        } catch (error: Exception) {
            status = 500
            type = "application/json; charset=utf-8"
            JSONObject().put("detail", "Ошибка сервера: $error").toString().toByteArray()
        }
        exchange.responseHeaders.set("Content-Type", type)
        exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) exchange.responseBody.write(body)
    }

    private fun query(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { it.isNotEmpty() }
        .associate { pair -> URLDecoder.decode(pair.substringBefore('='), "UTF-8") to URLDecoder.decode(pair.substringAfter('=', ""), "UTF-8") }

    /** `<id>.png` (32 px) or `<id>-thumb.png` (8 px) of a product that has a photo. */
    private fun image(venue: Venue, name: String): ByteArray {
        val match = Regex("([0-9]+)(-thumb)?\\.png").matchEntire(name) ?: fail(404, "Нет такого файла.")
        val product = venue.products.firstOrNull { it.id == match.groupValues[1].toLong() && it.image }
            ?: fail(404, "Нет такого файла.")
        return png(if (match.groupValues[2].isEmpty()) 32 else 8, (product.id * 0x3A5F17 + 0x406080).toInt() and 0xFFFFFF)
    }

    /** A real RGB PNG of one colour. */
    private fun png(size: Int, rgb: Int): ByteArray {
        val pixels = ByteArrayOutputStream()
        DeflaterOutputStream(pixels).use { out ->
            repeat(size) {
                out.write(0)
                repeat(size) { out.write(rgb shr 16 and 255); out.write(rgb shr 8 and 255); out.write(rgb and 255) }
            }
        }
        val file = ByteArrayOutputStream()
        val data = DataOutputStream(file)
        data.write(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10))
        fun chunk(kind: String, bytes: ByteArray) {
            val crc = CRC32().apply { update(kind.toByteArray()); update(bytes) }
            data.writeInt(bytes.size); data.write(kind.toByteArray()); data.write(bytes); data.writeInt(crc.value.toInt())
        }
        chunk("IHDR", ByteBuffer.allocate(13).putInt(size).putInt(size).put(8).put(2).put(0).put(0).put(0).array())
        chunk("IDAT", pixels.toByteArray())
        chunk("IEND", ByteArray(0))
        return file.toByteArray()
    }

    /** The web workspace's sign-in page (https://HOST/login). */
    private fun page(venue: Venue) = """<!doctype html><html lang="ru"><head><meta charset="utf-8"><title>${venue.settings.name}</title></head>
        |<body><h1>${venue.settings.name}</h1><p>Рабочее место заведения (тестовый сервер)</p>
        |<form method="post" action="/login"><input name="username"><input name="password" type="password"><button>Войти</button></form>
        |</body></html>""".trimMargin()
}

/** An engine of the named JDK provider if there is one, else the first that offers it. */
fun <T> jdk(provider: String, named: (String) -> T, any: () -> T): T = runCatching { named(provider) }.getOrElse { any() }

/** Starts the server (port from `stub.port`, default 443) and blocks. */
fun main() {
    VenueServer.start(System.getProperty("stub.port")?.toInt() ?: 443)
    println("Venue stub on https://127.0.0.1:${VenueServer.port}: ${VenueServer.COUNTER}, ${VenueServer.HALL}, ${VenueServer.DEMO}")
    Thread.currentThread().join()
}
