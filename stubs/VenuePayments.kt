// Stand-in for the venue's REST server (shared/API.md), used by the tests and by the start under
// Robolectric. Not the real server. This file serves the tablet binding (with the ECDSA proof
// checked as TabletKeys.kt builds it), payments, the register routes (kassa, Evotor cloud, Evotor
// LAN through the server), the payment simulator and its queue, table bills and refunds.
package stubs

import java.math.BigDecimal
import java.security.AlgorithmParameters
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

val ACTIVE_CLOUD = setOf("queued", "received", "receipt_opened")
private val PAYMENT_METHODS = setOf("cash", "card")
private const val CHALLENGE_TTL = 120_000L
private val P256: ECParameterSpec = AlgorithmParameters.getInstance("EC")
    .apply { init(ECGenParameterSpec("secp256r1")) }.getParameterSpec(ECParameterSpec::class.java)

// ---- tablet binding and proofs ----

fun Venue.challenge(call: Call): JSONObject {
    call.user()
    val now = System.currentTimeMillis()
    challenges.values.removeIf { it < now }
    return JSONObject().put("challenge", token(32).also { challenges[it] = now + CHALLENGE_TTL })
}

/**
 * Checks a proof of TabletKeys.tabletProof: a fresh, unused challenge of this venue, the expected
 * action, an EC P-256 key (Base64 X.509) and a Base64 DER SHA256withECDSA signature over
 * "ralvevex.pos.v1\n<challenge>\n<action>\n<generation>". Returns the key, Base64 re-encoded.
 */
fun Venue.verify(proof: JSONObject?, action: String): String {
    if (proof == null) fail(403, "Нужна подпись планшета.")
    val challenge = proof.optString("challenge")
    val expires = challenges.remove(challenge)
    if (expires == null || expires < System.currentTimeMillis()) fail(403, "Подпись устарела. Повторите.")
    if (proof.optString("action") != action) fail(403, "Подпись относится к другому действию.")
    val decoder = Base64.getDecoder()
    val key = runCatching {
        jdk("SunEC", { KeyFactory.getInstance("EC", it) }) { KeyFactory.getInstance("EC") }.generatePublic(X509EncodedKeySpec(decoder.decode(proof.optString("public_key")))) as ECPublicKey
    }.getOrNull()?.takeIf { it.params.curve == P256.curve && it.params.generator == P256.generator && it.params.order == P256.order }
        ?: fail(403, "Ключ планшета не подходит (нужен EC P-256).")
    val text = "ralvevex.pos.v1\n$challenge\n$action\n${proof.optLong("generation")}"
    val valid = runCatching {
        jdk("SunEC", { Signature.getInstance("SHA256withECDSA", it) }) { Signature.getInstance("SHA256withECDSA") }.run {
            initVerify(key); update(text.toByteArray(Charsets.UTF_8)); verify(decoder.decode(proof.optString("signature")))
        }
    }.getOrDefault(false)
    if (!valid) fail(403, "Подпись планшета не прошла проверку.")
    return Base64.getEncoder().encodeToString(key.encoded)
}

fun fingerprint(key: String): String = MessageDigest.getInstance("SHA-256").digest(Base64.getDecoder().decode(key))
    .take(8).joinToString("") { "%02X".format(it) }.chunked(4).joinToString(" ")

private fun Venue.bindState(key: String) = when (boundKey) { null -> "free"; key -> "mine"; else -> "other" }

fun Venue.binding(call: Call): JSONObject {
    val user = call.user(*STAFF)
    val action = call.text("action")
    if (action !in setOf("status", "bind", "revoke", "replace")) fail(400, "Неизвестное действие с привязкой.")
    val key = verify(call.body, action)
    if (action != "status") {
        if (demo) fail(403, "В публичном демо назначение планшета отключено.")
        if (user.role != "admin") fail(403, "Главный планшет назначает администратор.")
        val expected = mapOf("bind" to "free", "revoke" to "mine", "replace" to "other").getValue(action)
        if (call.body.optLong("generation") != generation || bindState(key) != expected) fail(409, "Привязка изменилась.")
        boundKey = if (action == "revoke") null else key
        generation++
    }
    return JSONObject().put("state", bindState(key)).put("generation", generation)
        .put("fingerprint", boundKey?.let(::fingerprint).orEmpty()).put("demo", demo)
}

/** A signed command of the main tablet: right action, current generation, the bound key. */
private fun Venue.mainTablet(proof: JSONObject?, action: String) {
    val key = verify(proof, action)
    if (proof?.optLong("generation") != generation || key != boundKey) fail(403, "Команда доступна с действующего главного планшета.")
}

// ---- manual payments: close (issue) and prepaid ----

fun Venue.markPaid(o: Order, method: String) {
    o.paidAt = stamp()
    o.payMethod = method
    o.kassaWaiting = false
    o.cloudPending = false
    if (o.status in setOf("unpaid", "awaiting")) o.status = "open"
    requests.filter { it.orderId == o.id && it.state != "paid" }.forEach { it.state = "paid" }
}

fun Venue.pay(call: Call, o: Order, prepay: Boolean): JSONObject {
    call.user(*STAFF)
    val method = call.text("pay_method")
    if (call.body.has("expected_payable") && call.text("expected_payable").toBigDecimalOrNull()?.compareTo(o.payable) != 0) {
        fail(409, "Сумма к оплате изменилась. Обновите заказ.")
    }
    if (pendingPayment(o) || o.kassaWaiting) fail(409, "Расчёт по заказу уже начат.", JSONObject().put("code", "pending_payment"))
    val registerOnly = settings.counter && settings.registerRequired
    if (prepay) {
        if (o.status != "unpaid" || o.paidAt != null) fail(409, "Заказ не ждёт предоплаты.")
        if (method !in PAYMENT_METHODS) fail(400, "Выберите способ оплаты.")
        if (registerOnly) fail(409, "Оплата проходит через кассу.")
        markPaid(o, method)
        return orderJson(o)
    }
    if (o.status != "open") fail(409, "Заказ нельзя закрыть в этом статусе.")
    if (call.body.optBoolean("require_ready") && !o.ready) fail(409, "Заказ ещё не готов.")
    if (o.paidAt == null) {
        if (method !in PAYMENT_METHODS) fail(400, "Выберите способ оплаты.")
        if (registerOnly) fail(409, "Оплата проходит через кассу.")
        markPaid(o, method)
    }
    o.status = "paid"
    o.closedAt = stamp()
    return orderJson(o)
}

// ---- kassa (aQsi), cancel, refund ----

private fun Venue.kassaOn() {
    if (!settings.on("kassa_payment")) fail(409, "Касса не подключена.")
}

fun Venue.payTerminal(call: Call, o: Order): JSONObject {
    call.user(*STAFF); kassaOn()
    if (o.paidAt != null || o.kassaWaiting || pendingPayment(o) || o.status !in setOf("open", "unpaid")) {
        fail(409, "Заказ уже на кассе или оплачен.")
    }
    if (call.body.has("expected_table") && (call.text("expected_table") != o.table ||
            call.text("expected_payable").toBigDecimalOrNull()?.compareTo(o.payable) != 0)) {
        fail(409, "Заказ изменился. Проверьте стол и сумму.")
    }
    o.kassaWaiting = true
    o.status = "awaiting"
    return orderJson(o)
}

/** Without a method the register asks which one was used: 409 need_method. */
fun Venue.kassaPaid(call: Call, o: Order): JSONObject {
    call.user(*STAFF)
    if (!o.kassaWaiting || o.paidAt != null) fail(409, "Заказ не ждёт оплаты на кассе.")
    val method = call.text("method")
    if (method.isBlank()) fail(409, "Уточните способ оплаты по чеку.", JSONObject().put("need_method", true))
    if (method !in PAYMENT_METHODS) fail(400, "Неизвестный способ оплаты.")
    markPaid(o, method)
    return JSONObject().put("order", orderJson(o))
}

fun Venue.resyncKassa(call: Call): JSONObject {
    call.user(*STAFF); kassaOn()
    val waiting = orders.values.count { it.kassaWaiting }
    return JSONObject().put("detail", "Касса синхронизирована. Ждут оплаты: $waiting.")
}

fun Venue.cancel(call: Call, o: Order): JSONObject {
    call.user(*STAFF)
    if (o.paidAt != null || o.status !in LIVE) fail(409, "Оплаченный или закрытый заказ не отменить.")
    if (o.receiptSent) fail(409, "Чек уже открыт на Эвоторе.")
    cancelOrder(o)
    return orderJson(o)
}

/** The refund reply says pending; the next request to the venue finds it done. */
fun Venue.refund(call: Call, o: Order): JSONObject {
    call.user(*STAFF)
    if (o.status != "paid" || o.paidAt == null) fail(409, "Вернуть можно только выданный оплаченный заказ.")
    if (o.evotorCloud) fail(409, "Возврат по этому заказу оформляется на Эвоторе.")
    if (o.refundState == "pending") fail(409, "Возврат уже оформляется.")
    o.refundState = "pending"
    o.refundSince = calls
    o.restock = call.body.optBoolean("return_to_stock")
    return orderJson(o)
}

fun Venue.finishRefunds() {
    orders.values.filter { it.refundState == "pending" && it.refundSince < calls }.forEach { o ->
        o.refundState = ""
        o.status = "refunded"
        o.guestPhone?.let { guests[it] }?.let { it.balance += o.bonusSpent }
    }
}

// ---- Evotor cloud ----

/** Each status call moves every live command one step: queued, received, receipt_opened, then paid or cleared. */
fun Venue.cloudStatus(call: Call): JSONObject {
    call.user(*STAFF)
    cloud.filter { it.state in ACTIVE_CLOUD }.forEach { command ->
        val o = orders[command.orderId] ?: return@forEach
        when (command.state) {
            "queued" -> command.state = "received"
            "received" -> { command.state = "receipt_opened"; o.receiptSent = true }
            else -> {
                command.synced = true
                o.cloudPending = false
                if (settings.evotorOutcome == "cleared") {
                    command.state = "receipt_cleared"; o.receiptSent = false
                } else {
                    command.state = "receipt_paid"; markPaid(o, "card")
                }
            }
        }
    }
    val list = JSONArray()
    cloud.asReversed().forEach { command ->
        val result = JSONObject().put("message", when (command.state) {
            "receipt_paid" -> "Оплата проведена"; "receipt_cleared" -> "Чек удалён без оплаты"; else -> ""
        })
        val payload = JSONObject().put("order_id", command.orderId).put("amount", money(command.amount))
            .put("state", command.state).put("synced", if (command.synced) 1 else 0).put("sync_error", JSONObject.NULL)
            .put("result", result).also { p -> command.retryOf?.let { p.put("retry_of", it) } }
        list.put(JSONObject().put("id", command.id).put("kind", "order_receipt").put("payload", payload.toString())
            .put("state", command.state).put("synced", if (command.synced) 1 else 0).put("sync_error", JSONObject.NULL)
            .put("result", result))
    }
    return JSONObject().put("commands", list)
}

fun Venue.cloudOrder(call: Call): JSONObject {
    call.user(*STAFF)
    if (!settings.on("evotor_cloud")) fail(409, "Облако Эвотора не подключено.")
    val o = orders[call.long("order_id")] ?: fail(404, "Заказ не найден.")
    if (o.paidAt != null || o.status !in LIVE || o.kassaWaiting) fail(409, "Заказ не ждёт оплаты.")
    val last = cloud.lastOrNull { it.orderId == o.id }
    if (last != null && last.state in ACTIVE_CLOUD) fail(409, "Чек уже в очереди Эвотора.")
    val retryOf = call.text("retry_of").takeIf { it.isNotBlank() }
    if (last?.state == "receipt_cleared" && retryOf != last.id) fail(409, "Повтор должен ссылаться на удалённый чек.")
    val command = CloudCommand(UUID.randomUUID().toString(), o.id, retryOf, o.payable)
    cloud += command
    o.evotorCloud = true
    o.cloudPending = true
    return JSONObject().put("id", command.id).put("state", command.state)
}

// ---- Evotor on the LAN, through the server (blank keys as EvotorLan.kt sends them) ----

private fun Venue.prepared(command: LanCommand, o: Order): JSONObject {
    val lines = array(o.items) {
        JSONObject().put("name", it.name).put("options", it.options).put("quantity", it.quantity)
            .put("price", money(it.unit)).put("subtotal", money(it.subtotal))
    }
    val payload = JSONObject().put("order_id", o.id).put("number", o.number).put("table", o.table)
        .put("", command.blank ?: JSONObject.NULL).put("items", lines).put("total", money(o.total))
        .put("bonus_spent", money(o.bonusSpent)).put("payable", money(o.payable)).put("payment", "card")
    return JSONObject().put("", command.id).put("payload", payload).also { j -> command.result?.let { j.put("result", it) } }
}

/** Prepare: {device_id, "": tax} -> {"": command, payload, result?}. Report: {"": command, result}. */
fun Venue.lanTransfer(call: Call, o: Order): JSONObject {
    call.user(*STAFF)
    if (!settings.on("evotor_lan")) fail(409, "Эвотор по Wi-Fi не подключён.")
    if (call.body.has("result")) {
        val command = lan.firstOrNull { it.id == call.text("") && it.orderId == o.id } ?: fail(404, "Команда Эвотора не найдена.")
        val result = JSONObject(call.body.getJSONObject("result").toString())
        when (result.optString("status")) {
            "accepted", "started" -> Unit
            "receipt_opened" -> o.receiptSent = true
            "receipt_paid", "paid" -> { o.receiptSent = true; if (o.paidAt == null) markPaid(o, "card") }
            else -> { o.receiptSent = false; if (!result.has("retryable")) result.put("retryable", true) }
        }
        command.result = result
        return JSONObject().put("", command.id).put("order_id", o.id).put("result", result)
    }
    val device = call.text("device_id").ifBlank { fail(400, "Нет device_id.") }
    val last = lan.lastOrNull { it.orderId == o.id }
    val status = last?.result?.optString("status").orEmpty()
    if (last != null && (status.isNotEmpty() && last.result?.optBoolean("retryable") != true ||
            status.isEmpty() && last.device == device)) return prepared(last, o)
    if (o.paidAt != null || o.status !in setOf("open", "unpaid") || o.kassaWaiting || o.evotorCloud || pendingPayment(o)) {
        fail(409, "Заказ нельзя отправить на Эвотор.")
    }
    val command = LanCommand(UUID.randomUUID().toString(), o.id, device, call.body.opt(""))
    lan += command
    return prepared(command, o)
}

fun Venue.lanPending(call: Call): JSONArray {
    call.user(*STAFF)
    val device = call.query["device_id"].orEmpty()
    return array(lan.filter { command ->
        command.device == device && orders[command.orderId]?.status != "cancelled" &&
            (command.result?.optString("status") ?: "") in setOf("", "accepted", "started", "receipt_opened")
    }) { command ->
        JSONObject().put("", command.id).put("order_id", command.orderId).also { j -> command.result?.let { j.put("result", it) } }
    }
}

// ---- payment simulator and payment queue ----

private fun Venue.requestJson(request: PayRequest): JSONObject {
    val o = orders.getValue(request.orderId)
    val state = if (request.state == "waiting" && request.amount.compareTo(o.payable) != 0) "stale" else request.state
    return JSONObject().put("id", request.id).put("order_id", o.id).put("state", state).put("title", o.title)
        .put("ready", o.ready).put("amount", money(request.amount))
}

private fun Venue.openRequests() = requests.filter { request ->
    request.state != "paid" && orders[request.orderId]?.let { it.paidAt == null && it.status !in setOf("cancelled", "refunded") } == true
}

fun Venue.paymentQueue(call: Call): JSONArray {
    call.user(*STAFF)
    mainTablet(call.body, "payment-queue")
    return array(openRequests()) { requestJson(it) }
}

private fun Venue.simulatorView(o: Order): JSONObject {
    val attempt = attempts.lastOrNull { it.orderId == o.id }
    val state = when {
        o.paidAt != null -> "paid"
        attempt?.state == "lost" -> "reconcile"
        attempt?.state == "declined" -> "declined"
        else -> "idle"
    }
    return JSONObject().put("order", orderJson(o)).put("state", state)
        .put("attempt_amount", attempt?.let { money(it.amount) } ?: JSONObject.NULL)
        .put("can_reconcile", attempt?.state == "lost")
        .also { j ->
            attempt?.let { j.put("attempt_id", it.id) }
            openRequests().lastOrNull { it.orderId == o.id }?.let { j.put("payment_request", requestJson(it)) }
        }
}

/**
 * start: success pays the order; declined leaves it (and declines its request); lost charges it but
 * answers "reconcile" with payment_pending until reconcile confirms the charge.
 */
fun Venue.simulator(call: Call, o: Order): JSONObject {
    call.user(*STAFF)
    if (!settings.on("tablet_payment_simulator")) fail(409, "Имитатор оплаты отключён.")
    if (call.method == "GET") return simulatorView(o)
    val requestId = call.text("request_id").takeIf { it.isNotBlank() }
    val request = requestId?.let { id -> requests.firstOrNull { it.id == id && it.orderId == o.id } ?: fail(409, "Запрос расчёта не найден.") }
    when (call.text("action")) {
        "start" -> {
            val scenario = call.text("scenario")
            val method = call.text("method")
            if (request != null) mainTablet(call.body.optJSONObject("proof"), "payment-start:$requestId:$scenario:$method")
            val key = call.text("key").ifBlank { fail(400, "Нет ключа попытки.") }
            if (attempts.any { it.key == key && it.orderId == o.id }) return simulatorView(o)
            if (scenario !in setOf("success", "declined", "lost") || method !in PAYMENT_METHODS) fail(400, "Проверьте сценарий и способ оплаты.")
            if (o.paidAt != null || o.status != "open" || !o.ready) fail(409, "Тестовый расчёт доступен для готового неоплаченного заказа.")
            if (pendingPayment(o) || o.kassaWaiting) fail(409, "По заказу уже идёт расчёт.")
            if (request != null && requestJson(request).getString("state") != "waiting") fail(409, "Запрос расчёта устарел.")
            if (call.text("expected_payable").toBigDecimalOrNull()?.compareTo(o.payable) != 0) fail(409, "Сумма к оплате изменилась.")
            val attempt = Attempt(nextAttempt++, o.id, key, requestId, method, o.payable,
                when (scenario) { "success" -> "paid"; "declined" -> "declined"; else -> "lost" })
            attempts += attempt
            when (attempt.state) {
                "paid" -> markPaid(o, method)
                "declined" -> request?.state = "declined"
            }
        }
        "reconcile" -> {
            val attempt = attempts.lastOrNull { it.orderId == o.id }
            val id = call.long("attempt_id")
            if (request != null) mainTablet(call.body.optJSONObject("proof"), "payment-reconcile:$requestId:$id")
            if (attempt == null || attempt.id != id || attempt.state != "lost") fail(409, "Сверять нечего: попытка уже завершена.")
            attempt.state = "paid"
            markPaid(o, attempt.method)
        }
        else -> fail(400, "Неизвестное действие имитатора.")
    }
    return simulatorView(o)
}

// ---- table bill and closing a table ----

/**
 * Lines [orderId, itemId, quantity, guest|0] must match the table as it is now, and amount their
 * payable (whole orders) or subtotals (parts). One whole order is billed as it is; otherwise the
 * lines move into one new bill order at the table. manual pays it now; aqsi leaves it waiting at
 * the kassa; cloud marks it for Evotor (the app then queues it); lan leaves it for the LAN route.
 */
fun Venue.tableBill(call: Call): JSONObject {
    val user = call.user(*STAFF)
    val table = call.text("table")
    val rows = call.body.optJSONArray("lines") ?: fail(400, "Нет позиций счёта.")
    val changed = "Счёт изменился. Проверьте сумму и заказы."
    val picked = linkedMapOf<Order, MutableList<Item>>()
    for (index in 0 until rows.length()) {
        val row = rows.optJSONArray(index) ?: fail(400, "Строка счёта должна быть массивом.")
        val o = orders[row.optLong(0)]?.takeIf { it.table == table && hallOpen(it) } ?: fail(409, changed)
        val item = o.items.firstOrNull { it.id == row.optLong(1) } ?: fail(409, changed)
        if (item.quantity != row.optInt(2) || (item.guest ?: 0) != row.optInt(3)) fail(409, changed)
        val lines = picked.getOrPut(o) { mutableListOf() }
        if (item in lines) fail(409, changed)
        lines += item
    }
    if (picked.isEmpty()) fail(400, "Нет позиций счёта.")
    val amount = picked.entries.fold(BigDecimal.ZERO) { sum, (o, items) ->
        sum + if (items.size == o.items.size) o.payable else items.sum()
    }
    if (call.text("amount").toBigDecimalOrNull()?.compareTo(amount) != 0) fail(409, changed)
    val route = call.text("route")
    val method = call.text("method")
    when (route) {
        "manual" -> if (method !in PAYMENT_METHODS) fail(400, "Выберите способ оплаты.")
        "aqsi" -> kassaOn()
        "cloud" -> if (!settings.on("evotor_cloud")) fail(409, "Облако Эвотора не подключено.")
        "lan" -> if (!settings.on("evotor_lan_payment")) fail(409, "Оплата через Эвотор по Wi-Fi не подключена.")
        else -> fail(400, "Неизвестный способ расчёта.")
    }
    if (picked.any { (o, items) -> items.size < o.items.size && o.bonusSpent.signum() > 0 &&
            o.total - items.sum() - o.bonusSpent < BigDecimal.ONE }) fail(409, "Заказ с бонусами оплачивается целиком.")
    val whole = picked.entries.singleOrNull()?.takeIf { (o, items) -> items.size == o.items.size }?.key
    val bill = whole ?: newOrder(table, "open", user.id).also { bill ->
        // A station counts as served on the bill only if it was served on every order it comes from.
        bill.served += listOf("kitchen", "bar").filter { station ->
            picked.keys.filter { o -> o.items.any { it.station == station } }.let { from -> from.isNotEmpty() && from.all { station in it.served } }
        }
        picked.forEach { (o, items) ->
            if (items.size == o.items.size) {
                bill.bonusSpent += o.bonusSpent
                if (bill.guestPhone == null) bill.guestPhone = o.guestPhone
                orders.remove(o.id)
            }
            o.items.removeAll(items)
            bill.items += items
            o.touch()
        }
        bill.touch()
    }
    when (route) {
        "manual" -> markPaid(bill, method)
        "aqsi" -> { bill.kassaWaiting = true; bill.status = "awaiting" }
        "cloud" -> bill.evotorCloud = true
    }
    return JSONObject().put("order_id", bill.id)
}

fun Venue.closeTable(call: Call): JSONObject {
    call.user(*STAFF)
    val table = call.text("table")
    val open = orders.values.filter { it.table == table && it.status in setOf("open", "awaiting") }
    if (open.isEmpty()) fail(409, "На столе нет открытых заказов.")
    if (open.any { it.paidAt == null }) fail(409, "На столе есть неоплаченные заказы.")
    open.forEach { it.status = "paid"; it.closedAt = stamp() }
    return JSONObject().put("closed", open.size)
}
