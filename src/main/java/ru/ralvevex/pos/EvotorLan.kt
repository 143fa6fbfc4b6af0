/*
 * Pairs with an Evotor register on the local network, keeps that pairing in LanVault, and relays
 * order commands between the backend PosApi and the register. pair saves a LanLink holding the
 * address, token, device id and tax key. send pings the register, asks the backend to prepare a
 * command, posts it, polls until the status leaves accepted/started, and reports the result back.
 * sync re-polls the backend's pending commands. All register traffic goes through local, which
 * writes HTTP/1.1 by hand to port 8765 and reads a JSON body of declared length.
 */
package ru.ralvevex.pos

import android.content.Context
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.util.UUID
import okio.buffer
import okio.source
import org.json.JSONObject

class EvotorLan(context: Context, private val api: PosApi) {
    private val host = api.host
    private val vault = LanVault(context, host)

    /**
     * The address must be a private IPv4 (see lanIp), the code exactly six digits and tax a key of
     * taxes. The nonce comes from the vault for this ip and code.
     */
    fun pair(address: String, code: String, tax: String) {
        val ip = lanIp(address) ?: throw Notice("")
        require(Regex("[0-9]{6}").matches(code) && tax in taxes)
        val response = local(ip, "/v1/pair", data = JSONObject().put("code", code).put("nonce", vault.nonce(ip, code)))
        val token = response.getString("token")
        // The token is later written into an Authorization header line, so CR/LF or other control
        // characters would break the request.
        require(token.isNotBlank() && token.none { it.isISOControl() })
        // device_id goes through UUID parsing, so a malformed id throws before anything is saved,
        // and the canonical lower-case form is stored.
        vault.save(
            LanLink(
                ip,
                token,
                UUID.fromString(response.getString("device_id")).toString(),
                tax,
            ),
        )
    }

    fun link() = vault.read()
    fun forget() = vault.clear()

    fun ping(link: LanLink) {
        // A reply without payment_tracking counts as false.
        if (!local(link.ip, "/v1/ping", token = link.token).optBoolean("payment_tracking")) {
            throw Notice("Обновите Падачу на Эвоторе до версии с подтверждением оплаты.")
        }
    }

    // Raw HTTP/1.1 exchange with the register's LAN endpoint on port 8765.
    private fun local(ip: String, path: String, token: String = "", data: JSONObject? = null): JSONObject {
        require(lanIp(ip) == ip && token.none { it.isISOControl() })
        val payload = data?.toString()?.toByteArray()
        if (payload != null && payload.size > 65536) throw Notice("Слишком большой чек для Эвотора.")
        val request = "${if (payload == null) "GET" else "POST"} $path HTTP/1.1\r\n" +
            "Host: $ip:8765\r\nOrigin: https://$host\r\nConnection: close\r\n" +
            token.takeIf { it.isNotEmpty() }?.let { "Authorization: Bearer $it\r\n" }.orEmpty() +
            payload?.let { "Content-Type: application/json; charset=utf-8\r\nContent-Length: ${it.size}\r\n" }.orEmpty() + "\r\n"
        Socket().use { socket ->
            socket.soTimeout = 5000
            socket.connect(InetSocketAddress(ip, 8765), 3000)
            val output = socket.getOutputStream()
            output.write(request.toByteArray())
            payload?.let(output::write)
            output.flush()
            val buffer = socket.source().buffer()
            // The status is the second space-separated field: "HTTP/1.1 404 Not Found" gives 404.
            // A missing or non-numeric field throws IOException.
            val status = buffer.readUtf8LineStrict(256).split(" ").getOrNull(1)?.toIntOrNull() ?: throw IOException()
            var length = -1L
            var header = 0
            while (true) {
                val line = buffer.readUtf8LineStrict(4096)
                if (line.isEmpty()) break
                if (++header > 64) throw IOException()
                // If several Content-Length headers appear, the last one wins. A non-numeric value
                // throws NumberFormatException.
                if (line.startsWith("Content-Length:", true)) length = line.substringAfter(':').trim().toLong()
            }
            // A missing length stays -1 and is rejected, as is a chunked reply. 2 is the size of
            // "{}".
            if (length !in 2..65536) throw IOException()
            // The body is parsed before the status check, so an error reply's detail can be shown
            // to the user.
            val response = JSONObject(buffer.readUtf8(length))
            if (status == 404) throw MissingCommand()
            if (status != 200) throw Notice(response.optString("detail", "Эвотор ответил HTTP $status"))
            return response
        }
    }

    /**
     * This is private so sync can catch a 404 specifically. Other callers only see an IOException.
     */
    private class MissingCommand : IOException()

    fun send(order: Long, link: LanLink): String {
        ping(link)
        val prepared = api.lanTransfer(order, JSONObject().put("device_id", link.device).put("", link.tax))
        val command = UUID.fromString(prepared.getString("")).toString()
        val existing = prepared.optJSONObject("result")
        /**
         * If the backend already holds a non-retryable result, that message is returned and the
         * register is not contacted.
         */
        if (existing != null && existing.optString("status").isNotEmpty() && !existing.optBoolean("retryable")) {
            return existing.optString("message", "Чек уже отправлен")
        }
        var result = local(link.ip, "/v1/commands", link.token, JSONObject().put("", command).put("payload", prepared.getJSONObject("payload").toString()))
        /**
         * The loop polls every 500 ms until 30 s pass, so there are about 60 polls after the post.
         */
        val deadline = System.nanoTime() + 30_000_000_000L
        while (result.optString("status") in listOf("accepted", "started")) {
            // On timeout nothing is reported, so the backend keeps the command pending for sync or
            // a retry.
            if (System.nanoTime() >= deadline) throw Notice("Проверьте чек на кассе. Повтор использует ту же команду.")
            Thread.sleep(500)
            result = local(link.ip, "/v1/commands/$command", link.token)
        }
        report(order, command, result)
        return result.optString("message", "Ответ Эвотора сохранён")
    }

    fun sync(link: LanLink): String? {
        val pending = api.lanPending(link.device)
        var issue: String? = null
        for (index in 0 until pending.length()) {
            val item = pending.getJSONObject(index)
            val command = UUID.fromString(item.getString("")).toString()
            val result = try {
                local(link.ip, "/v1/commands/$command", link.token)
            } catch (missing: MissingCommand) {
                continue
            }
            val status = result.getString("status")
            if (status in listOf("accepted", "started")) continue
            // If the backend already recorded receipt_opened, it is not reported again.
            if (status == "receipt_opened" && item.optJSONObject("result")?.optString("status") == status) continue
            val order = item.getLong("order_id")
            report(order, command, result)
            // Each reported item overwrites issue, so only the last one is returned, and null
            // means nothing was reported.
            issue = "" + order + "" + result.optString("message", status)
        }
        return issue
    }

    private fun report(order: Long, command: String, result: JSONObject) {
        api.lanTransfer(order, JSONObject().put("", command).put("result", result))
    }
}
