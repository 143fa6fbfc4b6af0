// A stand-in for the Evotor cash register on the venue's LAN, used by the tests and the start.
// It speaks the raw HTTP/1.1 that EvotorLan.kt speaks, on port 8765, and keeps real state:
// pairings (code + nonce -> token, bound to the Origin that paired), and receipt commands whose
// status moves on with time: accepted -> started -> receipt_opened -> receipt_paid (or
// receipt_cleared, "evotor.outcome=cleared"; such a command is retryable and a repeated POST with
// the same id opens it again). stubs/evotor-netns.sh runs it inside a network namespace on
// 10.231.7.2, so the app's lanIp rule stays as written. Blank keys ("") are the app's own.
// Settings (system properties): evotor.code (pairing code, default 123456; also args[1]),
// evotor.device (device UUID), evotor.step.ms (1000), evotor.pay.ms (4000), evotor.outcome.
package stubs

import java.io.BufferedInputStream
import java.io.IOException
import java.io.InputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

class EvotorRegister(
    val code: String = System.getProperty("evotor.code", "123456"),
    val device: String = System.getProperty("evotor.device") ?: UUID.randomUUID().toString(),
    private val stepMillis: Long = System.getProperty("evotor.step.ms", "1000").toLong(),
    private val payMillis: Long = System.getProperty("evotor.pay.ms", "4000").toLong(),
    private val outcome: String = if (System.getProperty("evotor.outcome") == "cleared") CLEARED else PAID,
) {
    init {
        require(Regex("[0-9]{6}").matches(code)) { "pairing code must be 6 digits" }
        UUID.fromString(device)
    }

    private class Pairing(val token: String, val origin: String)
    private class Command(val token: String, val payload: String, var since: Long)
    private class Refusal(val status: Int, val detail: String) : Exception(detail)

    private val pairings = ConcurrentHashMap<String, Pairing>() // by nonce
    private val origins = ConcurrentHashMap<String, String>() // token -> Origin it paired from
    private val commands = ConcurrentHashMap<String, Command>() // by command uuid

    /** The status of a command now: one step each for accepted and started, then the open receipt
     * waits payMillis for the guest to pay at the register. */
    private fun status(command: Command): String {
        val elapsed = System.currentTimeMillis() - command.since
        return when {
            elapsed < stepMillis -> "accepted"
            elapsed < 2 * stepMillis -> "started"
            elapsed < 2 * stepMillis + payMillis -> "receipt_opened"
            else -> outcome
        }
    }

    private fun describe(command: Command) = status(command).let { status ->
        JSONObject().put("status", status).apply {
            if (status == CLEARED) put("message", "Неоплаченный чек удалён на кассе").put("retryable", true)
            if (status == PAID) put("message", "Чек оплачен на Эвоторе")
        }
    }

    /** One request: method, path, headers (lower-case names), body -> HTTP status and JSON. */
    fun handle(method: String, path: String, headers: Map<String, String>, body: String): Pair<Int, JSONObject> = try {
        200 to route(method, path, headers, body)
    } catch (refusal: Refusal) {
        refusal.status to JSONObject().put("detail", refusal.detail)
    }

    private fun route(method: String, path: String, headers: Map<String, String>, body: String): JSONObject {
        val origin = headers["origin"].orEmpty()
        if (method == "POST" && path == "/v1/pair") return pair(origin, json(body))
        val token = headers["authorization"]?.removePrefix("Bearer ")?.trim()
        if (token == null || !origins.containsKey(token)) throw Refusal(401, "Эвотор не привязан к этому планшету")
        if (origins[token] != origin) throw Refusal(403, "Эвотор привязан к другому заведению")
        return when {
            method == "GET" && path == "/v1/ping" -> JSONObject().put("payment_tracking", true)
            method == "POST" && path == "/v1/commands" -> submit(token, json(body))
            method == "GET" && path.startsWith("/v1/commands/") -> {
                val id = path.removePrefix("/v1/commands/")
                val command = commands[id]?.takeIf { it.token == token } ?: throw Refusal(404, "Команда не найдена")
                describe(command)
            }
            path in setOf("/v1/pair", "/v1/ping", "/v1/commands") -> throw Refusal(405, "Метод не поддерживается")
            else -> throw Refusal(404, "Нет такого адреса")
        }
    }

    private fun pair(origin: String, request: JSONObject): JSONObject {
        val nonce = request.optString("nonce")
        if (nonce.isBlank() || nonce.length > 256) throw Refusal(400, "Нет одноразового ключа привязки")
        if (request.optString("code") != code) throw Refusal(403, "Неверный код привязки")
        // The same nonce is the same pairing (a retried request): the same token comes back.
        val pairing = pairings.computeIfAbsent(nonce) {
            Pairing(UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", ""), origin)
        }
        if (pairing.origin != origin) throw Refusal(403, "Эвотор привязан к другому заведению")
        origins[pairing.token] = origin
        return JSONObject().put("token", pairing.token).put("device_id", device)
    }

    private fun submit(token: String, request: JSONObject): JSONObject {
        val id = request.optString("")
        try {
            require(UUID.fromString(id).toString() == id)
        } catch (_: IllegalArgumentException) {
            throw Refusal(400, "Неверный номер команды")
        }
        val payload = request.optString("payload")
        if (runCatching { JSONObject(payload) }.isFailure) throw Refusal(400, "Чек не распознан")
        val now = System.currentTimeMillis()
        val command = commands.compute(id) { _, old ->
            when {
                old == null -> Command(token, payload, now)
                old.token != token || old.payload != payload -> throw Refusal(409, "Команда с этим номером уже другая")
                // A receipt deleted unpaid may be sent again under the same command: it opens anew.
                status(old) == CLEARED -> old.apply { since = now }
                else -> old
            }
        }!!
        return describe(command)
    }

    /** Accepts connections on address:port until the socket is closed; one thread each. */
    fun serve(address: InetAddress, port: Int = PORT): ServerSocket {
        val server = ServerSocket()
        server.reuseAddress = true
        server.bind(InetSocketAddress(address, port))
        Thread({
            while (!server.isClosed) {
                val socket = try { server.accept() } catch (_: IOException) { break }
                Thread({
                    socket.use { runCatching { exchange(it) }.onFailure { println("exchange failed: $it") } }
                }, "evotor-exchange").apply { isDaemon = true }.start()
            }
        }, "evotor-accept").start()
        return server
    }

    private fun exchange(socket: Socket) {
        socket.soTimeout = 5000
        val input = BufferedInputStream(socket.getInputStream())
        val (status, response) = try {
            val start = line(input)?.split(" ") ?: return
            if (start.size != 3 || !start[2].startsWith("HTTP/1.")) throw Refusal(400, "Неверный запрос")
            val headers = generateSequence { line(input)?.takeIf { it.isNotEmpty() } }.take(65).toList()
            if (headers.size > 64) throw Refusal(431, "Слишком много заголовков")
            val fields = headers.associate { it.substringBefore(':').trim().lowercase() to it.substringAfter(':', "").trim() }
            val length = fields["content-length"]?.toIntOrNull() ?: 0
            if (length !in 0..65536) throw Refusal(413, "Слишком большой запрос")
            val body = input.readNBytes(length)
            if (body.size != length) throw Refusal(400, "Запрос оборван")
            handle(start[0], start[1], fields, body.toString(Charsets.UTF_8)).also { (code, _) ->
                println("${start[0]} ${start[1]} -> $code")
            }
        } catch (refusal: Refusal) {
            refusal.status to JSONObject().put("detail", refusal.detail)
        }
        val bytes = response.toString().toByteArray()
        socket.getOutputStream().apply {
            write(("HTTP/1.1 $status ${REASONS[status] ?: "Error"}\r\nContent-Type: application/json; charset=utf-8\r\n" +
                "Content-Length: ${bytes.size}\r\nConnection: close\r\n\r\n").toByteArray())
            write(bytes)
            flush()
        }
    }

    /** A CRLF-terminated line of at most 8 KiB, or null at the end of the stream. */
    private fun line(input: InputStream): String? {
        val bytes = java.io.ByteArrayOutputStream()
        while (true) {
            when (val b = input.read()) {
                -1 -> return if (bytes.size() == 0) null else throw Refusal(400, "Запрос оборван")
                '\n'.code -> return bytes.toString(Charsets.UTF_8).removeSuffix("\r")
                else -> if (bytes.size() < 8192) bytes.write(b) else throw Refusal(431, "Слишком длинная строка")
            }
        }
    }

    private fun json(body: String) = try { JSONObject(body) } catch (_: Exception) { throw Refusal(400, "Ожидался JSON") }

    companion object {
        const val PORT = 8765
        const val PAID = "receipt_paid"
        const val CLEARED = "receipt_cleared"
        private val REASONS = mapOf(200 to "OK", 400 to "Bad Request", 401 to "Unauthorized", 403 to "Forbidden",
            404 to "Not Found", 405 to "Method Not Allowed", 409 to "Conflict", 413 to "Payload Too Large",
            431 to "Request Header Fields Too Large")
    }
}

/** args: the address to bind ("10.231.7.2" or "10.231.7.2:8765"), then optionally the pairing code. */
fun main(args: Array<String>) {
    val address = args.getOrElse(0) { "10.231.7.2" }
    val register = args.getOrNull(1)?.let { EvotorRegister(code = it) } ?: EvotorRegister()
    val port = address.substringAfter(':', "${EvotorRegister.PORT}").toInt()
    register.serve(InetAddress.getByName(address.substringBefore(':')), port)
    println("Evotor register stand-in listening on ${address.substringBefore(':')}:$port, device ${register.device}, code ${register.code}")
}
