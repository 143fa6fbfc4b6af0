// Stand-in for the venue's REST server (shared/API.md), used by the tests and by the start under
// Robolectric. Not the real server. This file routes /api/ and serves sign-in, catalog, orders,
// the hall, stations, shifts and loyalty; payments and the tablet binding are in VenuePayments.kt.
package stubs

import java.math.BigDecimal
import java.security.SecureRandom
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.ResolverStyle
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

val STAFF = arrayOf("admin", "waiter")
val WORKERS = arrayOf("admin", "waiter", "bar", "cook")
const val CHANGED = "Заказ изменился. Обновите и проверьте его."
private const val ACCESS_TTL = 15 * 60_000L
private const val REFRESH_TTL = 7 * 24 * 3_600_000L
private val random = SecureRandom()
private val BIRTH = DateTimeFormatter.ofPattern("dd.MM.uuuu").withResolverStyle(ResolverStyle.STRICT)

fun token(bytes: Int = 24): String = ByteArray(bytes).also(random::nextBytes)
    .let { Base64.getUrlEncoder().withoutPadding().encodeToString(it) }

/** One API request: method, path below /api/ (with its trailing slash), query and JSON body. */
class Call(
    val venue: Venue, val method: String, val path: String, val query: Map<String, String>,
    val body: JSONObject, private val authorization: String?,
) {
    val parts = path.trim('/').split('/')

    /** The signed-in user, if the access token is known and fresh (401 otherwise) and the role fits (403). */
    fun user(vararg roles: String): User {
        val token = venue.access[authorization.orEmpty().removePrefix("Bearer ").trim()]
        if (token == null || token.expires < System.currentTimeMillis()) fail(401, "Сессия истекла. Войдите снова.")
        if (roles.isNotEmpty() && token.user.role !in roles) fail(403, "Недостаточно прав для этого действия.")
        return token.user
    }

    fun int(key: String): Int = body.opt(key).let { (it as? Number)?.toInt() ?: it?.toString()?.toIntOrNull() }
        ?: fail(400, "Нет числа «$key».")
    fun long(key: String): Long = body.opt(key).let { (it as? Number)?.toLong() ?: it?.toString()?.toLongOrNull() }
        ?: fail(400, "Нет числа «$key».")
    fun text(key: String): String = body.optString(key).takeIf { body.has(key) && !body.isNull(key) }.orEmpty()
    /** A nullable number: absent or JSON null give null. */
    fun optLong(key: String): Long? = if (!body.has(key) || body.isNull(key)) null else long(key)
}

/** Methods of each route: a path below /api/, "order" for orders/{id}/, or the last part of orders/{id}/<part>/. */
private val METHODS = mapOf(
    "auth/token/" to "POST", "auth/token/refresh/" to "POST", "site/" to "GET", "users/me/" to "GET",
    "pos/tablet/challenge/" to "POST", "pos/tablet/binding/" to "POST", "categories/" to "GET", "products/" to "GET",
    "tables/" to "GET", "hall-plan/" to "GET", "shifts/performers/" to "GET", "shifts/work/" to "GET POST",
    "loyalty/lookup/" to "GET", "loyalty/enroll/" to "POST", "kassa/resync/" to "POST",
    "evotor-cloud/admin/status/" to "POST", "evotor-cloud/admin/order/" to "POST", "orders/" to "GET",
    "orders/tablet-create/" to "POST", "orders/table_bill/" to "POST", "orders/close_table/" to "POST",
    "orders/payment-queue/" to "POST", "orders/evotor-lan-pending/" to "GET", "order" to "GET",
    "tablet-add-items" to "POST", "performer" to "PATCH", "work_status" to "PATCH", "remove_item" to "POST",
    "close" to "POST", "prepaid" to "POST", "item_qty" to "PATCH", "item_guest" to "PATCH", "comment" to "PATCH",
    "move" to "PATCH", "confirm" to "PATCH", "move_items" to "POST", "food_status" to "PATCH",
    "drinks_status" to "PATCH", "item_status" to "PATCH", "serve" to "PATCH", "guest" to "POST", "bonus" to "POST",
    "pay_terminal" to "POST", "kassa_paid" to "POST", "cancel" to "PATCH", "refund" to "POST",
    "evotor-lan" to "POST", "tablet-payment" to "GET POST",
)

fun Venue.api(call: Call): Any {
    calls++
    finishRefunds()
    val parts = call.parts
    val id = parts.getOrNull(1)?.toLongOrNull()
    val key = when {
        parts[0] == "orders" && id != null && parts.size == 2 -> "order"
        parts[0] == "orders" && id != null && parts.size == 3 -> parts[2]
        else -> call.path
    }
    val methods = METHODS[key] ?: fail(404, "Не найдено.")
    if (call.method !in methods.split(' ')) fail(405, "Метод ${call.method} не поддерживается.")
    val o by lazy { orders[id] ?: fail(404, "Заказ не найден.") }
    return when (key) {
        "auth/token/" -> login(call)
        "auth/token/refresh/" -> refreshToken(call)
        "site/" -> settings.json()
        "users/me/" -> call.user().let { JSONObject().put("id", it.id).put("username", it.username).put("role", it.role) }
        "pos/tablet/challenge/" -> challenge(call)
        "pos/tablet/binding/" -> binding(call)
        "categories/" -> { call.user(); array(categories) { JSONObject().put("id", it.id).put("name", it.name).put("is_active", it.active) } }
        "products/" -> { call.user(); array(products) { productJson(it) } }
        "tables/" -> { call.user(*WORKERS); array(tables) { JSONObject().put("name", it) } }
        "hall-plan/" -> { call.user(*WORKERS); hallPlan }
        "shifts/performers/" -> { call.user(*WORKERS); performers() }
        "shifts/work/" -> workShift(call)
        "loyalty/lookup/" -> lookup(call)
        "loyalty/enroll/" -> enroll(call)
        "kassa/resync/" -> resyncKassa(call)
        "evotor-cloud/admin/status/" -> cloudStatus(call)
        "evotor-cloud/admin/order/" -> cloudOrder(call)
        "orders/" -> listOrders(call)
        "orders/tablet-create/" -> writeOrder(call, null)
        "orders/table_bill/" -> tableBill(call)
        "orders/close_table/" -> closeTable(call)
        "orders/payment-queue/" -> paymentQueue(call)
        "orders/evotor-lan-pending/" -> lanPending(call)
        "order" -> { call.user(*WORKERS); orderJson(o) }
        "tablet-add-items" -> writeOrder(call, o)
        "performer" -> performer(call, o)
        "work_status" -> workStatus(call, o)
        "remove_item" -> removeItem(call, o)
        "close", "prepaid" -> pay(call, o, prepay = key == "prepaid")
        "item_qty", "item_guest", "comment", "move", "confirm", "move_items" -> hallChange(call, o, key)
        "food_status", "drinks_status" -> stationReady(call, o, if (key == "food_status") "kitchen" else "bar")
        "item_status" -> itemStatus(call, o)
        "serve" -> serve(call, o)
        "guest" -> attachGuest(call, o)
        "bonus" -> redeem(call, o)
        "pay_terminal" -> payTerminal(call, o)
        "kassa_paid" -> kassaPaid(call, o)
        "cancel" -> cancel(call, o)
        "refund" -> refund(call, o)
        "evotor-lan" -> lanTransfer(call, o)
        else -> simulator(call, o)
    }
}

// ---- sign-in ----

private fun Venue.login(call: Call): JSONObject {
    val user = users.firstOrNull { it.username == call.text("username") && it.password == call.text("password") }
        ?: fail(401, "Не найдено активной учётной записи с указанными данными.")
    val refreshToken = token()
    refresh[refreshToken] = Token(user, System.currentTimeMillis() + REFRESH_TTL)
    return access(user).put("refresh", refreshToken)
}

private fun Venue.access(user: User): JSONObject {
    val accessToken = token()
    access[accessToken] = Token(user, System.currentTimeMillis() + ACCESS_TTL)
    return JSONObject().put("access", accessToken)
}

/** The refresh token is not rotated, so the one the PIN vault keeps stays valid. */
private fun Venue.refreshToken(call: Call): JSONObject {
    val known = refresh[call.text("refresh")]
    if (known == null || known.expires < System.currentTimeMillis()) fail(401, "Токен недействителен или просрочен.")
    return access(known.user)
}

// ---- orders: lists, creation, board moves ----

private fun Venue.listOrders(call: Call): JSONArray {
    call.user(*WORKERS)
    val q = call.query
    val all = orders.values.sortedByDescending { it.id }
    val rows = when {
        q["serve"] == "1" -> all.filter { o ->
            o.readyStations().isNotEmpty() && (o.status != "paid" || o.closedAt.orEmpty().startsWith(today()))
        }
        q["station"] != null -> {
            val station = q.getValue("station").takeIf { it == "kitchen" || it == "bar" } ?: fail(400, "Неизвестный цех.")
            all.filter { o ->
                o.status in setOf("open", "awaiting") && (o.paidAt != null || o.timing != "before") &&
                    o.items.any { it.station == station } && station !in o.served
            }
        }
        q["status"] == "requested" -> all.filter { it.status == "requested" }
        q["status"] == "paid" -> all.filter { o ->
            (o.status == "paid" || q["with_refunded"] == "1" && o.status == "refunded") &&
                (q["closed"] != "today" || o.closedAt.orEmpty().startsWith(today()))
        }.sortedByDescending { it.closedAt }
        q["status"] == "open" -> all.filter {
            it.status == "open" || it.status == "awaiting" || q["with_unpaid"] == "1" && it.status == "unpaid"
        }
        else -> fail(400, "Неизвестный фильтр заказов.")
    }
    return array(rows) { orderJson(it) }
}

/** Lines of a tablet request, checked against the menu before anything is stored. */
private fun Venue.lines(call: Call, hall: Boolean): List<Item> {
    val rows = call.body.optJSONArray("items") ?: fail(400, "Добавьте позиции в заказ.")
    if (rows.length() == 0) fail(400, "Добавьте позиции в заказ.")
    return (0 until rows.length()).map { index ->
        val row = rows.optJSONObject(index) ?: fail(400, "Позиция заказа должна быть объектом.")
        val (product, variant) = variant(row.optLong("variant")) ?: fail(400, "Блюдо не найдено в меню.")
        if (!variant.active || product.archived) fail(400, "«${product.name}» больше нет в меню.")
        if (variant.stopped || !product.available) fail(400, "«${product.name}» на стопе.")
        val quantity = row.optInt("quantity")
        if (quantity !in 1..99) fail(400, "Проверьте количество «${product.name}».")
        val guest = if (row.isNull("guest")) null else row.optInt("guest")
        if (guest != null && (guest < 1 || !hall)) fail(400, "Гость указывается только для заказа к столу.")
        val picked = row.optJSONArray("modifiers") ?: JSONArray()
        val ids = (0 until picked.length()).map { picked.getLong(it) }
        val options = product.groups.flatMap { it.modifiers }
        ids.forEach { id ->
            val option = options.firstOrNull { it.id == id } ?: fail(400, "Опция не подходит к «${product.name}».")
            if (option.stopped) fail(400, "Опция «${option.name}» на стопе.")
        }
        product.groups.forEach { group ->
            val count = group.modifiers.count { it.id in ids }
            if (count < group.min || count > group.max) fail(400, "«${group.name}»: выберите от ${group.min} до ${group.max}.")
        }
        item(variant.id, quantity, guest, ids)
    }
}

/** tablet-create (target null) and tablet-add-items; the same tablet_request_id returns the same order. */
private fun Venue.writeOrder(call: Call, target: Order?): JSONObject {
    val user = call.user(*STAFF)
    val requestId = call.text("tablet_request_id").ifBlank { fail(400, "Нет tablet_request_id.") }
    requestIds[requestId]?.let { id -> orders[id]?.let { return orderJson(it) } }
    val hall = !settings.counter
    if (target != null) {
        if (!editable(target) || target.kassaWaiting || pendingPayment(target)) fail(400, "Заказ уже нельзя дополнить.")
        val added = lines(call, hall && target.table.isNotBlank())
        target.items += added
        target.served.removeAll(added.map { it.station }.toSet())
        target.touch()
        requestIds[requestId] = target.id
        return orderJson(target)
    }
    val table = call.text("table")
    if (hall && table !in tables) fail(400, "Выберите стол из списка.")
    if (!hall && table.isNotBlank()) fail(400, "Заказ на стойке оформляется без стола.")
    val comment = call.text("comment").trim()
    if (comment.length > 300) fail(400, "Комментарий длиннее 300 символов.")
    val performer = call.optLong("performer")
    if (performer != null && users.none { it.id == performer && it.role != "warehouse" }) fail(400, "Исполнитель не найден.")
    val items = lines(call, hall)
    val guestPhone = call.text("phone").takeIf { it.isNotBlank() }?.let { raw ->
        if (hall || !settings.loyalty) fail(400, "Бонусы к этому заказу не применяются.")
        phone(raw)?.takeIf { it in guests } ?: fail(400, "Гость не найден.")
    }
    val bonus = if (guestPhone == null) 0 else call.body.optInt("bonus")
    val total = items.sum()
    if (bonus < 0 || bonus > 0 && (!canRedeem(user) || BigDecimal(bonus) > guests.getValue(guestPhone!!).balance ||
            BigDecimal(bonus) > total - BigDecimal.ONE)) fail(400, "Столько бонусов списать нельзя.")
    val order = newOrder(table, if (!hall && settings.paymentTiming == "before") "unpaid" else "open", user.id)
    order.items += items
    order.comment = comment
    order.performer = performer
    if (guestPhone != null) {
        order.guestPhone = guestPhone
        order.bonusSpent = BigDecimal(bonus)
        guests.getValue(guestPhone).balance -= BigDecimal(bonus)
    }
    requestIds[requestId] = order.id
    return orderJson(order)
}

private fun Venue.performer(call: Call, o: Order): JSONObject {
    call.user(*STAFF)
    val staff = call.optLong("performer")
    if (staff != null && users.none { it.id == staff && it.role != "warehouse" }) fail(400, "Исполнитель не найден.")
    if (o.status !in LIVE) fail(409, "Заказ уже закрыт.")
    if (o.ready) fail(409, "Заказ уже готов, исполнителя не меняют.")
    o.performer = staff
    return orderJson(o)
}

private fun Venue.workStatus(call: Call, o: Order): JSONObject {
    call.user(*WORKERS)
    val next = call.text("status")
    if (next !in setOf("new", "in_progress", "ready")) fail(400, "Неизвестный статус.")
    if (o.status !in setOf("open", "awaiting") || o.timing == "before" && o.paidAt == null) fail(409, "Заказ сейчас нельзя брать в работу.")
    if (call.text("expected_status") != o.workStatus()) fail(409, "Статус заказа уже изменился. Обновите доску.")
    o.items.forEach { item ->
        item.status = when (next) {
            "in_progress" -> if (item.status == "new") "in_progress" else item.status
            else -> next
        }
    }
    o.touch()
    return orderJson(o)
}

/** Removing the last item cancels the order. A hall item past "new" needs the code unless an admin asks. */
private fun Venue.removeItem(call: Call, o: Order): JSONObject {
    val user = call.user(*STAFF)
    val item = o.items.firstOrNull { it.id == call.long("item_id") } ?: fail(404, "Позиция не найдена.")
    if (!editable(o) || o.kassaWaiting || pendingPayment(o)) fail(409, "Заказ уже нельзя изменить.")
    if (!settings.counter && user.role != "admin" && item.status != "new") {
        val code = call.text("code")
        if (code.isBlank()) fail(403, "Позиция уже готовится: нужен код администратора.")
        if (code != settings.removalCode) fail(403, "Неверный код.")
    }
    o.items.remove(item)
    if (o.items.isEmpty()) cancelOrder(o) else capBonus(o)
    o.touch()
    return orderJson(o)
}

/** Keeps at least one rouble payable, giving spent bonus back to the guest. */
fun Venue.capBonus(o: Order) {
    val limit = (o.total - BigDecimal.ONE).max(BigDecimal.ZERO)
    if (o.bonusSpent > limit) {
        o.guestPhone?.let { guests[it] }?.let { it.balance += o.bonusSpent - limit }
        o.bonusSpent = limit
    }
}

fun Venue.cancelOrder(o: Order) {
    o.status = "cancelled"
    o.kassaWaiting = false
    o.cloudPending = false
    cloud.filter { it.orderId == o.id && it.state in ACTIVE_CLOUD }.forEach { it.state = "cancelled"; it.synced = true }
    o.guestPhone?.let { guests[it] }?.let { it.balance += o.bonusSpent }
    o.bonusSpent = BigDecimal.ZERO
}

// ---- hall ----

private fun Venue.hallChange(call: Call, o: Order, route: String): JSONObject {
    val user = call.user(*STAFF)
    if (settings.counter) fail(409, "Это действие только для зала.")
    if (route == "confirm") {
        if (o.status != "requested") fail(409, "Заявка уже обработана.")
        o.table = call.text("table").takeIf { it in tables } ?: fail(400, "Выберите стол из списка.")
        o.status = "open"
        return orderJson(o)
    }
    if (!hallOpen(o)) fail(409, CHANGED)
    fun keeps(total: BigDecimal) = o.bonusSpent.signum() == 0 || total - o.bonusSpent >= BigDecimal.ONE
    fun item() = o.items.firstOrNull { it.id == call.long("item_id") } ?: fail(404, "Позиция не найдена.")
    when (route) {
        "item_qty" -> {
            val item = item()
            val quantity = call.int("quantity")
            if (quantity < 1) fail(400, "Количество должно быть больше нуля.")
            if (item.status != "new" && user.role != "admin") fail(403, "Количество готовящейся позиции меняет администратор.")
            if (!keeps(o.total + item.unit * BigDecimal(quantity - item.quantity))) fail(409, "Сумма станет меньше списанных бонусов.")
            item.quantity = quantity
        }
        "item_guest" -> {
            val item = item()
            val guest = call.optLong("guest")?.toInt()
            if (guest != null && guest < 1) fail(400, "Номер гостя должен быть больше нуля.")
            item.guest = guest
        }
        "comment" -> {
            val text = call.text("comment").trim()
            if (text.length > 300) fail(400, "Комментарий длиннее 300 символов.")
            o.comment = text
        }
        "move" -> o.table = movable(call, o)
        "move_items" -> {
            val table = movable(call, o)
            val ids = call.body.optJSONArray("item_ids") ?: fail(400, "Выберите позиции.")
            val chosen = (0 until ids.length()).map { id -> o.items.firstOrNull { it.id == ids.getLong(id) } ?: fail(409, CHANGED) }.toSet()
            if (chosen.isEmpty()) fail(400, "Выберите позиции.")
            if (chosen.size == o.items.size) o.table = table else {
                if (!keeps(o.items.filterNot { it in chosen }.sum())) {
                    fail(409, "Сумма станет меньше списанных бонусов.")
                }
                val moved = newOrder(table, "open", o.createdBy)
                moved.performer = o.performer
                moved.items += chosen
                o.items.removeAll(chosen)
                o.touch(); moved.touch()
            }
        }
    }
    return orderJson(o)
}

private fun Venue.movable(call: Call, o: Order): String {
    val table = call.text("table")
    if (table !in tables || table == o.table) fail(400, "Выберите другой стол из списка.")
    return table
}

// ---- stations and serving ----

private fun Venue.activeForStation(o: Order) {
    if (o.status !in setOf("open", "awaiting", "unpaid")) fail(409, "Заказ уже закрыт.")
}

private fun Venue.stationReady(call: Call, o: Order, station: String): JSONObject {
    call.user(*WORKERS)
    activeForStation(o)
    if (call.text("status") != "ready") fail(400, "Можно отметить только готовность.")
    val own = o.items.filter { it.station == station }
    if (own.isEmpty()) fail(409, "В заказе нет позиций этого цеха.")
    own.forEach { it.status = "ready" }
    o.touch()
    return orderJson(o)
}

private fun Venue.itemStatus(call: Call, o: Order): JSONObject {
    call.user(*WORKERS)
    activeForStation(o)
    val item = o.items.firstOrNull { it.id == call.long("item_id") } ?: fail(404, "Позиция не найдена.")
    val status = call.text("status")
    if (status !in setOf("new", "in_progress", "ready")) fail(400, "Неизвестный статус позиции.")
    item.status = status
    if (status != "ready") o.served.remove(item.station)
    o.touch()
    return orderJson(o)
}

private fun Venue.serve(call: Call, o: Order): JSONObject {
    call.user(*STAFF)
    val station = call.text("station")
    if (station !in o.readyStations()) fail(409, "Нечего подавать: позиции не готовы или уже поданы.")
    o.served += station
    return orderJson(o)
}

// ---- shifts ----

private fun Venue.performers(): JSONArray = array(users.filter { it.role != "warehouse" }) {
    JSONObject().put("id", it.id).put("name", it.name).put("in_shift", shifts[it.id]?.state == "open")
}

private fun Venue.shiftJson(user: User): JSONObject {
    val shift = shifts[user.id]
    val open = orders.values.filter { o ->
        o.status in setOf("open", "awaiting", "unpaid") && (o.createdBy == user.id || o.performer == user.id)
    }.sortedBy { it.id }
    val listed = array(open.take(5)) { o ->
        JSONObject().put("id", o.id).put("number", o.number).also { if (o.table.isNotBlank()) it.put("table", o.table) }
    }
    return JSONObject().put("state", shift?.state ?: "unassigned").put("date", LocalDate.now().toString())
        .put("started_at", shift?.startedAt ?: JSONObject.NULL).put("ended_at", shift?.endedAt ?: JSONObject.NULL)
        .put("open_orders", listed).put("open_order_count", open.size)
        .put("order_snapshot", open.joinToString(",") { it.id.toString() })
        .also { if (shift != null) it.put("member_id", user.id) }
}

/** Every refusal here carries work_shift, as request() parses it for any 409 on this path. */
private fun Venue.workShift(call: Call): JSONObject {
    val user = call.user()
    if ("shifts" !in settings.features) fail(403, "Смены в этом заведении не ведутся.")
    if (call.method == "GET") return shiftJson(user)
    val shift = shifts[user.id]
    if (shift == null || call.long("member_id") != user.id) fail(403, "Можно менять только свою смену.")
    fun conflict(detail: String): Nothing = fail(409, detail, JSONObject().put("work_shift", shiftJson(user)))
    when (call.text("action")) {
        "open" -> {
            if (shift.state != "scheduled") conflict("Смена уже открыта или закрыта.")
            shift.state = "open"; shift.startedAt = stamp()
        }
        "close" -> {
            if (shift.state != "open") conflict("Смена не открыта.")
            val current = shiftJson(user)
            if (current.getInt("open_order_count") > 0 && call.text("order_snapshot") != current.getString("order_snapshot")) {
                conflict("Список открытых заказов изменился. Проверьте его перед закрытием.")
            }
            shift.state = "closed"; shift.endedAt = stamp()
        }
        else -> fail(400, "Неизвестное действие со сменой.")
    }
    return shiftJson(user)
}

// ---- loyalty ----

private fun Venue.loyaltyOn() {
    if (!settings.loyalty) fail(403, "Бонусная программа отключена.")
}

private fun Venue.lookup(call: Call): JSONObject {
    call.user(*STAFF); loyaltyOn()
    val guest = phone(call.query["phone"].orEmpty())?.let { guests[it] } ?: fail(404, "Гость не найден")
    return guestJson(guest)
}

private fun Venue.enroll(call: Call): JSONObject {
    call.user(*STAFF); loyaltyOn()
    val number = phone(call.text("phone")) ?: fail(400, "Проверьте номер телефона.")
    val name = call.text("name").trim().ifBlank { fail(400, "Укажите имя гостя.") }
    if (!call.body.optBoolean("consent")) fail(400, "Нужно согласие гостя на участие в программе.")
    val birth = call.text("birth_date").takeIf { it.isNotBlank() }?.let {
        runCatching { LocalDate.parse(it.trim(), BIRTH) }.getOrNull() ?: fail(400, "Дата рождения в формате ДД.ММ.ГГГГ.")
    }
    if (number in guests) fail(409, "Гость с этим номером уже зарегистрирован.")
    return guestJson(Guest(number, name, BigDecimal.ZERO.setScale(2), birth).also { guests[number] = it })
}

private fun Venue.attachGuest(call: Call, o: Order): JSONObject {
    call.user(*STAFF); loyaltyOn()
    val guest = phone(call.text("phone"))?.let { guests[it] } ?: fail(404, "Гость не найден")
    if (o.paidAt != null || o.status !in LIVE) fail(409, "Заказ уже оплачен или закрыт.")
    if (o.guestPhone != null && o.guestPhone != guest.phone && o.bonusSpent.signum() > 0) {
        fail(409, "Другой гость уже списал бонусы по этому заказу.")
    }
    o.guestPhone = guest.phone
    return JSONObject().put("order", orderJson(o))
}

fun Venue.canRedeem(user: User) = settings.loyalty && (user.role == "admin" || settings.on("bonus_redeem_waiter")) &&
    !settings.on("evotor_lan_payment") && (settings.counter || !settings.on("evotor_cloud"))

/** Spending lowers the guest's balance and the order's payable; one rouble always stays payable. */
private fun Venue.redeem(call: Call, o: Order): JSONObject {
    val user = call.user(*STAFF); loyaltyOn()
    if (!canRedeem(user)) fail(403, "Списание бонусов недоступно.")
    val guest = o.guestPhone?.let { guests[it] }
    if (guest == null || phone(call.text("phone")) != guest.phone) fail(409, "Гость заказа изменился.")
    if (o.paidAt != null || o.receiptSent || o.status !in setOf("open", "unpaid")) fail(409, "По этому заказу бонусы не списать.")
    val amount = BigDecimal(call.int("amount"))
    if (amount.signum() <= 0) fail(400, "Укажите, сколько бонусов списать.")
    if (amount > guest.balance) fail(409, "Недостаточно бонусов.")
    if (amount > o.payable - BigDecimal.ONE) fail(409, "Нельзя списать больше суммы к оплате без 1 ₽.")
    guest.balance -= amount
    o.bonusSpent += amount
    return JSONObject().put("order", orderJson(o)).also { if (o.kassaWaiting) it.put("resent_to_kassa", true) }
}
