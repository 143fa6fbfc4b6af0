/*
 * Talks to one venue's REST API through a Retrofit interface built on the shared OkHttp client,
 * and turns JSON replies into the app's data classes. Every call goes through request. request
 * adds the bearer token and picks the read, patch or write endpoint from the payload and the patch
 * flag. It retries once after a token refresh on 401, and maps each error status and path to the
 * app's exceptions. json adds a check that the reply is a JSON object. login or resume must
 * succeed before authorized calls; the tokens live in this instance and each refresh replaces
 * them.
 */
package ru.ralvevex.pos

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import retrofit2.Retrofit

// Human-readable labels for role values.

val roles = mapOf("admin" to "Администратор", "waiter" to "Официант", "bar" to "Бар", "cook" to "Повар", "warehouse" to "Склад")

// Shared OkHttp client: redirects and retries are disabled, calls time out
// after 12 seconds.
val http: OkHttpClient = OkHttpClient.Builder()
    .followRedirects(false).followSslRedirects(false).retryOnConnectionFailure(false)
    .callTimeout(12, TimeUnit.SECONDS).build()

// Decodes an API value without accepting silent defaults.
fun decodePaymentRequest(row: JSONObject) = PaymentRequest(
    row.getString("id"),
    row.getLong("order_id"),
    row.getString("state"),
    row.getString("title"),
    row.getBoolean("ready"),
    row.getString("amount"),
)

// Hall plan, GET hall-plan/: {"zones": [{"name", "width", "height", "tables": [{"name", "x", "y",
// "round", "turned", "width", "height", "angle"}], "interior": [{"kind", "label", "x", "y",
// "width", "height", "angle"}]}]}. x, y, width and height are whole canvas units, angle is degrees
// (a number), round and turned are booleans; every key is required.
fun JSONObject.decodeHall(): List<HallZone> = getJSONArray("zones").let { zones ->
    (0 until zones.length()).map { index ->
        zones.getJSONObject(index).run {
            // Both arrays must exist, or getJSONArray throws before the zone is built.
            val tables = getJSONArray("tables")
            val interior = getJSONArray("interior")
            HallZone(
                getString("name"),
                (0 until tables.length()).map { tables.getJSONObject(it).run {
                    // Positional arguments must follow the constructor order: name, x, y, round,
                    // turned, width, height, angle; the angle is read as a double and narrowed to
                    // Float.
                    HallPlace(getString("name"), getInt("x"), getInt("y"), getBoolean("round"), getBoolean("turned"),
                        getInt("width"), getInt("height"), getDouble("angle").toFloat())
                } },
                (0 until interior.length()).map { interior.getJSONObject(it).run {
                    Fixture(getString("kind"), getString("label"), getInt("x"), getInt("y"), getInt("width"),
                        getInt("height"), getDouble("angle").toFloat())
                } },
                getInt("width"),
                getInt("height"),
            )
        }
    }
}

/**
 * REST-клиент планшета для одной площадки; хранит токены доступа.
 */
class PosApi(val host: String) {
    init {
        // Rejects any host that Venue.host would change, so the same string feeds both the base
        // URL and tabletProof.
        require(Venue.host(host) == host)
    }

    /**
     * Goes through the shared http client, so no redirects or transport retries happen beneath the
     * single 401 refresh in request.
     */
    private val api = Retrofit.Builder()
        .baseUrl("https://${this.host}/api/")
        .client(http)
        .build()
        .create(HttpApi::class.java)

    /**
     * Empty until login or resume succeeds; kept private, unlike refresh.
     */
    private var access = ""
    /**
     * Readable from outside. login sets it, and resume keeps the old token when the server sends
     * no new one.
     */
    var refresh = ""
        private set

    /**
     * Sends one call and returns the raw success body, or an empty string when there is none;
     * every failure becomes an exception. Error rules run top to bottom and the first match
     * throws. Path-specific checks must therefore stay above the generic 409, 5xx, 403 and 404
     * fallbacks.
     */
    private fun request(
        path: String, payload: JSONObject? = null, auth: Boolean = true,
        retry: Boolean = true, patch: Boolean = false,
    ): String {
        // auth=false sends no Authorization header; site, login and resume use this.
        val authorization = if (auth) "Bearer $access" else null
        // A null payload gives a null body, which selects read even when patch is true.
        val body = payload?.toString()?.toRequestBody("application/json".toMediaType())
        val response = when {
            body == null -> api.read(path, authorization)
            patch -> api.patch(path, authorization, body)
            else -> api.write(path, authorization, body)
        }.execute()
        return response.let {
            val status = it.code()
            if (it.isSuccessful) {
                // use closes the body after it is read.
                it.body()?.use { body -> body.string() }.orEmpty()
            } else {
                val error = it.errorBody()?.use { body -> body.string() }.orEmpty()
                // Retries once only. resume swaps the tokens, then the repeat runs with
                // retry=false, so a second 401 falls through to LoginExpired below. resume itself
                // calls with auth=false, so a 401 there cannot loop.
                if (status == HttpURLConnection.HTTP_UNAUTHORIZED && auth && retry) {
                    resume(refresh)
                    return request(path, payload, auth = true, retry = false, patch = patch)
                }
                // Checked before the generic /guest/ rule so a missing guest raises its own
                // exception; it needs a 404 whose body contains that exact server text.
                if ((path.endsWith("/guest/") || path.startsWith("loyalty/lookup/")) &&
                    status == HttpURLConnection.HTTP_NOT_FOUND &&
                    error.contains("Гость не найден")
                ) throw GuestMissing()
                // On these action paths the server's detail field becomes the message; a non-JSON
                // body or a missing detail falls back to the generic text.
                if (status in listOf(400, 403, 404, 409) && listOf(
                        "/guest/", "/bonus/", "/performer/", "/enroll/", "/evotor-lan/",
                        "/serve/", "/table_bill/", "/close_table/",
                    ).any(path::endsWith)) {
                    val message = runCatching { JSONObject(error).getString("detail") }.getOrNull()
                    throw Notice(
                        message
                            ?: "Не удалось выполнить действие. Проверьте данные и обновите заказ.",
                    )
                }
                // The 409 body carries the conflicting shift, decoded for the caller; a body
                // without work_shift or detail throws JSONException instead.
                if (path == "shifts/work/" && status == HttpURLConnection.HTTP_CONFLICT) {
                    val json = JSONObject(error)
                    throw WorkShiftConflict(
                        decodeWorkShift(json.getJSONObject("work_shift")),
                        json.getString("detail"),
                    )
                }
                if (path.endsWith("/tablet-payment/") &&
                    status in listOf(400, 409)
                ) {
                    val message = runCatching { JSONObject(error).getString("detail") }.getOrNull()
                    throw Notice(message ?: "Проверьте сумму и статус заказа.")
                }
                // On payment paths a 403 gets its own text, which takes precedence over the
                // generic 403 message.
                if ((path.endsWith("/tablet-payment/") || path.endsWith("/payment-queue/")) &&
                    status == HttpURLConnection.HTTP_FORBIDDEN
                ) throw Notice("Команда доступна с действующего главного планшета.")
                // optString yields an empty string for a missing detail, and takeIf then turns it
                // into the fallback text.
                if (path.isTabletWrite() && status == HttpURLConnection.HTTP_BAD_REQUEST) {
                    val message = runCatching { JSONObject(error).optString("detail") }.getOrNull()
                    throw OrderRejected(
                        message?.takeIf(String::isNotBlank) ?: "Проверьте состав заказа и выбранные данные.",
                    )
                }
                // A 404 on tablet-create or tablet-add-items is reported as unsupported creation
                // rather than as a missing venue.
                if (path.isTabletWrite() && status == HttpURLConnection.HTTP_NOT_FOUND) {
                    throw Notice("Сервер ещё не поддерживает создание заказа с планшета.")
                }
                // Wrong credentials are caught before the generic 401 rule, since login has no
                // token to refresh.
                if (path == "auth/token/" && status in listOf(400, 401, 403)) throw Notice("Проверьте логин и пароль.")
                // Reached on a 401 after the single retry, on any 401 without auth, or when the
                // refresh endpoint rejects the token with 400.
                if (status == HttpURLConnection.HTTP_UNAUTHORIZED ||
                    (path == "auth/token/refresh/" && status == HttpURLConnection.HTTP_BAD_REQUEST)
                ) throw LoginExpired()
                // Only a 409 with need_method true raises ReceiptConfirmationRequired; any other
                // 409 here falls through to the register rule below, which includes /kassa_paid/.
                if (path.endsWith("/kassa_paid/") && status == HttpURLConnection.HTTP_CONFLICT) {
                    val needMethod = runCatching {
                        JSONObject(error).optBoolean("need_method")
                    }.getOrNull() ?: false
                    if (needMethod) throw ReceiptConfirmationRequired()
                }
                if ((path == "kassa/resync/" || path.startsWith("evotor-cloud/admin/") ||
                        listOf("/pay_terminal/", "/kassa_paid/", "/refund/", "/cancel/")
                            .any(path::endsWith)) &&
                    status in listOf(400, 403, 404, 409)
                ) {
                    val message = runCatching { JSONObject(error).getString("detail") }.getOrNull()
                    throw Notice(message ?: "Не удалось выполнить операцию с кассой.")
                }
                // Catches a 409 that mentions pending_payment on any path not matched above.
                if (status == HttpURLConnection.HTTP_CONFLICT &&
                    error.contains("pending_payment")
                ) throw Notice("Есть незавершённые платежи. Сначала проведите сверку.")
                if (path.endsWith("/remove_item/") && status in listOf(400, 403, 404, 409)) {
                    val message = runCatching { JSONObject(error).getString("detail") }.getOrNull()
                    throw Notice(message ?: "Не удалось отменить позицию.")
                }
                if (path.endsWith("/item_status/") && status in listOf(400, 403, 404, 409)) {
                    val message = runCatching { JSONObject(error).getString("detail") }.getOrNull()
                    throw Notice(message ?: "Не удалось выполнить действие на рабочем месте.")
                }
                // On these order-change paths only 400, 403, 404 and 409 give the detail text;
                // other statuses continue to the fallbacks.
                if (path.endsWith("/work_status/") || path.endsWith("/close/") ||
                    path.endsWith("/prepaid/") ||
                    listOf("/move/", "/move_items/", "/item_qty/", "/item_guest/", "/confirm/", "/comment/",
                        "/food_status/", "/drinks_status/").any(path::endsWith)) {
                    if (status in listOf(400, 403, 404, 409)) {
                        val message = runCatching { JSONObject(error).getString("detail") }.getOrNull()
                        throw Notice(message ?: "Не удалось изменить заказ.")
                    }
                }
                // Fallbacks for anything unmatched, in order: 409, then 5xx as IOException, 403,
                // 404 under pos/, any 404, and finally every other status.
                if (status == HttpURLConnection.HTTP_CONFLICT) throw Notice("Привязка изменилась. Обновите статус.")
                if (status >= 500) throw IOException()
                if (status == HttpURLConnection.HTTP_FORBIDDEN) throw Notice("Недостаточно прав или подпись устарела. Обновите статус.")
                if (status == HttpURLConnection.HTTP_NOT_FOUND && path.startsWith("pos/")) {
                    throw Notice("Сервер ещё не поддерживает привязку планшета.")
                }
                if (status == HttpURLConnection.HTTP_NOT_FOUND) throw Notice("Заведение не найдено или отключено.")
                throw Notice("Сервер недоступен. Повторите позже.")
            }
        }
    }

    /**
     * Rejects an empty body or one starting with anything other than "{", such as an HTML page or
     * a JSON array, before parsing it.
     */
    private fun json(path: String, payload: JSONObject? = null, auth: Boolean = true): JSONObject {
        val body = request(path, payload, auth)
        if (!body.trimStart().startsWith("{")) {
            throw Notice("Сервер не поддерживает этот раздел приложения.")
        }
        return JSONObject(body)
    }

    /**
     * Returns both raw bodies unparsed; the categories call runs first.
     */
    fun catalog(): Pair<String, String> = request("categories/") to request("products/")
    fun hall(): List<HallZone> = json("hall-plan/").decodeHall()
    fun workShift(): WorkShift = decodeWorkShift(json("shifts/work/"))
    fun changeWorkShift(action: String, memberId: Long, snapshot: String): WorkShift =
        decodeWorkShift(json(
            "shifts/work/",
            JSONObject().put("action", action).put("member_id", memberId)
                .put("order_snapshot", snapshot),
        ))

    fun tables(): List<String> {
        val array = JSONArray(request("tables/"))
        return (0 until array.length()).map { array.getJSONObject(it).getString("name") }
    }

    fun orderChoices(counter: Boolean): OrderChoices {
        // Counter mode skips the tables call entirely and returns no tables.
        val tables = if (counter) emptyList() else tables()
        val performers = JSONArray(request("shifts/performers/")).let { array ->
            (0 until array.length()).map {
                array.getJSONObject(it).run {
                    Performer(getLong("id"), getString("name"), getBoolean("in_shift"))
                }
            }
        }
        return OrderChoices(tables, performers)
    }

    /**
     * issued takes priority over counter; with counter=true and issued=false the query is
     * status=open&with_unpaid=1. Open lists are reversed from the server's order, while the issued
     * list keeps it.
     */
    fun board(counter: Boolean, issued: Boolean = false): List<BoardOrder> {
        val query = when {
            issued -> "status=paid&closed=today&with_refunded=1"
            counter -> "status=open&with_unpaid=1"
            else -> "status=open"
        }
        val orders = JSONArray(request("orders/?$query"))
            .let { array -> (0 until array.length()).map { array.getJSONObject(it).decodeOrder() } }
        return if (issued) orders else orders.asReversed()
    }

    /**
     * Required keys are id, total, status and items, and in each item product_name, status,
     * quantity, subtotal and id; the rest fall back to opt defaults. A daily_number or guest of 0
     * or missing becomes null. paid holds when paid_at is present and not null, and delivery comes
     * from fulfillment.method. payment_pending falls back to kassa_waiting and payable to total.
     */
    private fun JSONObject.decodeOrder() = BoardOrder(
        getLong("id"), optLong("daily_number").takeIf { it > 0 }, optString("table"),
        getString("total"), getString("status"), !isNull("paid_at"), optString("performer_name"),
        getJSONArray("items").let { items ->
            (0 until items.length()).map { items.getJSONObject(it).run {
                BoardItem(getString("product_name"), optString("options_text"),
                    getString("status"), getInt("quantity"), optInt("guest").takeIf { it > 0 },
                    getString("subtotal"), getLong("id"), optString("station"))
            } }
        }, optString("pay_method"), optString("payment_timing"),
        optJSONObject("fulfillment")?.optString("method") == "delivery",
        optBoolean("payment_pending", optBoolean("kassa_waiting")), optString("drinks_status"),
        optBoolean("has_drinks"), optString("created_at"), optString("payable", getString("total")),
        optString("comment"), optBoolean("kassa_waiting"), optBoolean("evotor_cloud"),
        optBoolean("evotor_receipt_sent"),
        optString("evotor_refunded_amount").takeIf { !isNull("evotor_refunded_amount") },
        optString("refund_state"), optString("refund_error"),
        optString("food_status"), optBoolean("food_served"),
        optBoolean("drinks_served"), optString("closed_at"),
        optJSONObject("bonus_guest")?.run { BonusGuest(
            getString("name"), getString("phone"), getString("balance"),
        ) }, optString("bonus_spent", "0"),
        optString("food_started_at"), optString("food_ready_at"),
        optString("drinks_started_at"), optString("drinks_ready_at"),
        optString("customer_name"),
    )

    /**
     * Sends JSON null when staff is null; the reply is the updated order itself, not wrapped.
     */
    fun performer(id: Long, staff: Long?): BoardOrder =
        JSONObject(request(
            "orders/$id/performer/",
            JSONObject().put("performer", staff ?: JSONObject.NULL),
            patch = true,
        )).decodeOrder()

    /**
     * The phone is URL-encoded into the query. A 404 containing the "guest not found" text becomes
     * GuestMissing, and balance defaults to "0".
     */
    fun lookupGuest(phone: String): BonusGuest = json(
        "loyalty/lookup/?phone=${URLEncoder.encode(phone, "UTF-8")}",
    ).run {
        BonusGuest(getString("name"), getString("phone"), optString("balance", "0"))
    }

    fun attach(id: Long, phone: String): BoardOrder =
        json("orders/$id/guest/", JSONObject().put("phone", phone))
            .getJSONObject("order").decodeOrder()

    /**
     * consent is always sent as true, and birth_date only when non-blank; the reply is only
     * checked to be an object.
     */
    fun enroll(phone: String, name: String, birth: String) {
        val payload = JSONObject().put("phone", phone).put("name", name)
            .put("consent", true)
        if (birth.isNotBlank()) payload.put("birth_date", birth)
        json("loyalty/enroll/", payload)
    }

    /**
     * The flag is true only when resent_to_kassa is present and exactly false; a missing key gives
     * false.
     */
    fun redeem(id: Long, phone: String, amount: Int): Pair<BoardOrder, Boolean> =
        json("orders/$id/bonus/", JSONObject().put("phone", phone).put("amount", amount)).run {
            getJSONObject("order").decodeOrder() to (opt("resent_to_kassa") == false)
        }

    fun lanTransfer(id: Long, data: JSONObject): JSONObject =
        json("orders/$id/evotor-lan/", data)

    /**
     * Returns the raw array without decoding its entries.
     */
    fun lanPending(device: String): JSONArray =
        JSONArray(request("orders/evotor-lan-pending/?device_id=$device"))

    fun requests(): List<BoardOrder> =
        JSONArray(request("orders/?status=requested"))
            .let { array -> (0 until array.length()).map { array.getJSONObject(it).decodeOrder() } }

    /**
     * Close and move_items go to the write endpoint and every other action goes to patch, unless
     * body() is null, which selects read. The reply is discarded.
     */
    fun hallChange(id: Long, action: HallAction) {
        request(
            "orders/$id/${action.route}/", action.body(),
            patch = action !is HallAction.Close && action.route != "move_items",
        )
    }

    /**
     * kitchen maps to food_status and bar to drinks_status; any other station throws
     * IllegalArgumentException before a call is made.
     */
    fun stationReady(id: Long, station: String) {
        require(station == "kitchen" || station == "bar")
        request(
            "orders/$id/${if (station == "kitchen") "food_status" else "drinks_status"}/",
            JSONObject().put("status", "ready"), patch = true,
        )
    }

    fun servingOrders(): List<BoardOrder> =
        JSONArray(request("orders/?serve=1"))
            .let { array -> (0 until array.length()).map { array.getJSONObject(it).decodeOrder() } }

    /**
     * The reply is the order itself; a 400, 403, 404 or 409 becomes a Notice through the /serve/
     * rule.
     */
    fun serve(id: Long, station: String): BoardOrder =
        JSONObject(request(
            "orders/$id/serve/", JSONObject().put("station", station), patch = true,
        )).decodeOrder()

    /**
     * Only unpaid orders contribute lines, each as [order id, item id, quantity, guest or 0]. For
     * example, unpaid order 7 with item 31 ×2 for guest 3 gives [7,31,2,3]. The amount goes as a
     * plain decimal string, and the method returns the reply's order_id.
     */
    fun tableBill(
        bill: TableBill,
        guest: Int?,
        route: String,
        method: String,
    ): Long {
        val lines = JSONArray()
        bill.orders.filterNot(BillOrder::paid).forEach { order ->
            order.lines.forEach { item ->
                lines.put(JSONArray().put(order.id).put(item.id).put(item.quantity).put(item.guest ?: 0))
            }
        }
        return json("orders/table_bill/", JSONObject()
            .put("table", bill.table).put("guest", guest ?: JSONObject.NULL)
            .put("amount", bill.amount.toPlainString()).put("lines", lines)
            .put("route", route).put("method", method))
            .getLong("order_id")
    }

    /**
     * Returns the reply's closed count.
     */
    fun closeTable(table: String, method: String): Int =
        json("orders/close_table/", JSONObject().put("table", table).put("pay_method", method))
            .getInt("closed")

    /**
     * Sends the expected current status with the new one; a 400, 403, 404 or 409 becomes a Notice
     * with the server's detail.
     */
    fun moveOrder(orderId: Long, expected: String, next: String): BoardOrder {
        val payload = JSONObject().put("status", next).put("expected_status", expected)
        return JSONObject(request("orders/$orderId/work_status/", payload, patch = true)).decodeOrder()
    }

    fun removeItem(orderId: Long, itemId: Long, code: String): BoardOrder =
        json("orders/$orderId/remove_item/", JSONObject().put("item_id", itemId).put("code", code))
            .decodeOrder()

    /**
     * Подтверждает зафиксированную оплату.
     */
    fun recordPayment(order: BoardOrder, method: String, prepay: Boolean): BoardOrder {
        val segment = if (prepay) "prepaid" else "close"
        return json(
            "orders/${order.id}/$segment/",
            JSONObject()
                .put("pay_method", method)
                .put("require_ready", !prepay)
                .put("expected_payable", order.payable),
        ).decodeOrder()
    }

    /**
     * Marks the two order-writing paths whose 400 and 404 get their own handling in request.
     */
    private fun String.isTabletWrite() =
        this == "orders/tablet-create/" || endsWith("/tablet-add-items/")

    fun order(id: Long): BoardOrder = json("orders/$id/").decodeOrder()

    /**
     * expected_table and expected_payable are sent only when table is non-blank; with the defaults
     * the body is an empty object, which still selects write.
     */
    fun sendToKassa(id: Long, table: String = "", payable: String = ""): BoardOrder =
        json("orders/$id/pay_terminal/", JSONObject().apply {
            if (table.isNotBlank()) put("expected_table", table).put("expected_payable", payable)
        }).decodeOrder()

    /**
     * method is omitted when null; a 409 with need_method then raises ReceiptConfirmationRequired,
     * so the caller can repeat with a method.
     */
    fun confirmKassaPayment(id: Long, method: String?): BoardOrder =
        json(
            "orders/$id/kassa_paid/",
            JSONObject().apply { if (method != null) put("method", method) },
        ).getJSONObject("order").decodeOrder()

    /**
     * The empty object forces the write endpoint instead of read; a reply without detail throws.
     */
    fun resyncKassa(): String =
        json("kassa/resync/", JSONObject()).getString("detail")

    /**
     * Calls request directly, so the reply is not checked to start with "{" before parsing.
     */
    fun cancelOrder(id: Long): BoardOrder =
        JSONObject(request("orders/$id/cancel/", JSONObject(), patch = true)).decodeOrder()

    fun refundOrder(id: Long, restock: Boolean): BoardOrder =
        json("orders/$id/refund/", JSONObject().put("return_to_stock", restock)).decodeOrder()

    /**
     * Команды чеков по заказам; для каждого заказа остаётся первая команда из ответа.
     */
    fun evotorCommands(): Map<Long, EvotorCommand> {
        // Skips commands of other kinds and any whose payload string lacks a parseable order_id.
        // synced is true only for the value 1, and a missing or null sync_error gives empty text.
        val commands = json("evotor-cloud/admin/status/", JSONObject()).getJSONArray("commands")
        return buildMap {
            for (index in 0 until commands.length()) {
                val command = commands.getJSONObject(index)
                if (command.optString("kind") != "order_receipt") continue
                val orderId = runCatching {
                    JSONObject(command.getString("payload")).getLong("order_id")
                }.getOrNull() ?: continue
                putIfAbsent(orderId, EvotorCommand(
                    id = command.getString("id"),
                    state = command.getString("state"),
                    synced = command.optInt("synced") == 1,
                    syncError = command.optString("sync_error").takeUnless { command.isNull("sync_error") }.orEmpty(),
                    message = command.optJSONObject("result")
                        ?.optString("message").orEmpty(),
                ))
            }
        }
    }

    /**
     * retry_of is added only when retrying an earlier command; the reply is discarded.
     */
    fun sendToEvotor(id: Long, retryOf: String?) {
        json("evotor-cloud/admin/order/", JSONObject()
            .put("order_id", id)
            .apply { if (retryOf != null) put("retry_of", retryOf) })
    }

    /**
     * Fetches a fresh challenge for every signature, so each signed call makes two requests in
     * sequence.
     */
    private fun signCommand(action: String, generation: Long): JSONObject {
        val challenge = json("pos/tablet/challenge/", JSONObject()).getString("challenge")
        return tabletProof(host, challenge, action, generation)
    }

    /**
     * Throws IllegalArgumentException for stations other than kitchen or bar; the server's order
     * is reversed.
     */
    fun stationOrders(station: String): List<BoardOrder> {
        require(station == "kitchen" || station == "bar")
        val array = JSONArray(request("orders/?station=$station"))
        return (0 until array.length()).map { array.getJSONObject(it).decodeOrder() }
            .asReversed()
    }

    fun changeStationItem(orderId: Long, itemId: Long, status: String) {
        request(
            "orders/$orderId/item_status/",
            JSONObject().put("item_id", itemId).put("status", status), patch = true,
        )
    }

    /**
     * The whole body is the signed proof, tied to the "payment-queue" action and the given
     * generation.
     */
    fun paymentQueue(generation: Long): List<PaymentRequest> {
        val array = JSONArray(request(
            "orders/payment-queue/", signCommand("payment-queue", generation),
        ))
        return (0 until array.length()).map { decodePaymentRequest(array.getJSONObject(it)) }
    }

    fun simulatorPayment(
        orderId: Long,
        command: JSONObject? = null,
        requestId: String? = null,
        generation: Long = 0,
    ): SimulatorPayment {
        // Signs only when both command and requestId are given, and mutates command in place. With
        // a null command the call uses read. A start with scenario s, method card and requestId r1
        // signs payment-start:r1:s:card; other actions sign payment-<action>:r1:<attempt_id>.
        if (command != null && requestId != null) {
            val action = command.getString("action")
            // Подпись привязана к request_id, действию и объекту действия.
            val subject = if (action == "start") {
                "${command.getString("scenario")}:${command.getString("method")}"
            } else command.getLong("attempt_id").toString()
            command.put("request_id", requestId).put(
                "proof", signCommand("payment-$action:$requestId:$subject", generation),
            )
        }
        val json = json("orders/$orderId/tablet-payment/", command)
        // An attempt_id of 0 or missing becomes null, and attempt_amount is null when missing or
        // null; payment_request is optional.
        return SimulatorPayment(
            order = json.getJSONObject("order").decodeOrder(),
            state = json.getString("state"),
            attemptId = json.optLong("attempt_id").takeIf { it > 0 },
            attemptAmount = json.optString("attempt_amount").takeUnless { json.isNull("attempt_amount") },
            canReconcile = json.getBoolean("can_reconcile"),
            request = json.optJSONObject("payment_request")?.let(::decodePaymentRequest),
        )
    }

    /**
     * appendTo null creates an order; otherwise items are added to that order. A 400 on either
     * path becomes OrderRejected.
     */
    fun sendOrder(request: JSONObject, appendTo: Long?): BoardOrder {
        val path = if (appendTo == null) "orders/tablet-create/"
            else "orders/$appendTo/tablet-add-items/"
        return json(path, request).decodeOrder()
    }

    /**
     * Unauthenticated. When counter_register_required is absent it is true if kassa_payment,
     * evotor_lan_payment or evotor_cloud is true. Bonus needs bonus_enabled plus a loyalty
     * feature, and LAN counts only while evotor_cloud is off.
     */
    fun site(): Site = json("site/", auth = false).let {
        val features = it.getJSONArray("features")
        val counter = it.getString("service_mode") == "counter"
        val available = buildSet {
            for (index in 0 until features.length()) add(features.getString(index))
        }
        Site(
            it.getString("name"), counter, available,
            it.optBoolean(
                "counter_register_required",
                it.optBoolean("kassa_payment") || it.optBoolean("evotor_lan_payment") ||
                    it.optBoolean("evotor_cloud"),
            ),
            it.optBoolean("tablet_payment_simulator"),
            it.optBoolean("kassa_payment"), it.optBoolean("evotor_cloud"),
            it.optBoolean("bonus_enabled") && List(features.length(), features::getString).contains("loyalty"),
            it.optBoolean("bonus_redeem_waiter"),
            it.optBoolean("evotor_lan") && !it.optBoolean("evotor_cloud"),
            it.optBoolean("evotor_lan_payment"),
            // Без `workplaces` доступны все рабочие места.
            it.optJSONArray("workplaces")?.let { workplaces ->
                (0 until workplaces.length()).map(workplaces::getString).toSet()
            } ?: setOf("orders", "kitchen", "bar"),
        )
    }

    /**
     * Both tokens are required in the reply; wrong credentials raise the login Notice.
     */
    fun login(username: String, password: String) {
        json("auth/token/", JSONObject().put("username", username).put("password", password), auth = false).run {
            access = getString("access")
            refresh = getString("refresh")
        }
    }

    /**
     * Keeps the passed token as refresh when the server returns none; a rejected token raises
     * LoginExpired.
     */
    fun resume(token: String) {
        val response = json("auth/token/refresh/", JSONObject().put("refresh", token), auth = false)
        access = response.getString("access")
        refresh = response.optString("refresh", token)
    }

    /**
     * A role missing from roles is treated as an expired login.
     */
    fun employee(): Employee = json("users/me/").run {
        val role = getString("role")
        if (role !in roles) throw LoginExpired()
        Employee(getLong("id"), getString("username"), role)
    }

    /**
     * Uses the same challenge-then-sign sequence as signCommand, but posts to the binding endpoint
     * and decodes its state.
     */
    fun binding(action: String = "status", generation: Long = 0): Binding {
        val challenge = json("pos/tablet/challenge/", JSONObject()).getString("challenge")
        return json("pos/tablet/binding/", tabletProof(host, challenge, action, generation)).run {
            Binding(getString("state"), getLong("generation"), getString("fingerprint"), getBoolean("demo"))
        }
    }
}
