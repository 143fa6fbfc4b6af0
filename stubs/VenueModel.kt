// Stand-in for the venue's REST server (shared/API.md), used by the tests and by the start under
// Robolectric. Not the real server. This file holds the in-memory state, the seed and the JSON
// that is built from that state.
package stubs

import java.math.BigDecimal
import java.math.RoundingMode
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/** Statuses of an order that is still being served and not yet closed. */
val LIVE = setOf("open", "unpaid", "awaiting")
fun List<Item>.sum(): BigDecimal = fold(BigDecimal.ZERO) { sum, item -> sum + item.subtotal }
fun <T> array(rows: Iterable<T>, row: (T) -> Any): JSONArray = JSONArray().also { a -> rows.forEach { a.put(row(it)) } }

/** What site/ reports. Tests change it through `VenueServer.site(host)`. */
class SiteSettings(
    var name: String,
    /** "counter", or any other text for a hall (table service) site. */
    var serviceMode: String,
    val features: MutableSet<String>,
    /**
     * Boolean keys sent as they are: kassa_payment, evotor_cloud, tablet_payment_simulator,
     * bonus_enabled, bonus_redeem_waiter, evotor_lan, evotor_lan_payment and, only when put here,
     * counter_register_required.
     */
    val flags: MutableMap<String, Boolean>,
    /** null: the key is left out (the app then allows orders, kitchen and bar). */
    var workplaces: MutableList<String>? = null,
    /** Payment timing of new counter orders: "before" makes them start as "unpaid". */
    var paymentTiming: String = "after",
    /** Code that a non-admin must give to remove a hall item that has left "new". */
    var removalCode: String = "2468",
    /** How an Evotor cloud receipt ends once opened: "paid" or "cleared". */
    var evotorOutcome: String = "paid",
) {
    val counter get() = serviceMode == "counter"
    fun on(flag: String) = flags[flag] == true
    /** Same rule as the app's Site.register. */
    val registerRequired get() = flags["counter_register_required"]
        ?: (on("kassa_payment") || on("evotor_lan_payment") || on("evotor_cloud"))
    val loyalty get() = on("bonus_enabled") && "loyalty" in features

    fun json(): JSONObject = JSONObject().put("name", name).put("service_mode", serviceMode)
        .put("features", JSONArray(features.sorted())).also { j ->
            flags.forEach { (key, value) -> j.put(key, value) }
            workplaces?.let { j.put("workplaces", JSONArray(it)) }
        }
}

class User(val id: Long, val username: String, val password: String, val role: String, val name: String)
class Category(val id: Long, val name: String, val station: String, val active: Boolean = true)
class Variant(val id: Long, val label: String, val price: BigDecimal, val active: Boolean = true, val stopped: Boolean = false)
class Modifier(val id: Long, val name: String, val delta: BigDecimal, val stopped: Boolean = false)
class ModGroup(val id: Long, val name: String, val min: Int, val max: Int, val modifiers: List<Modifier>)
class Product(
    val id: Long, val category: Long, val name: String, val description: String,
    val variants: List<Variant>, val groups: List<ModGroup> = emptyList(), val image: Boolean = true,
    val available: Boolean = true, val archived: Boolean = false,
)

class Item(
    val id: Long, val name: String, val options: String, val unit: BigDecimal, var quantity: Int,
    var guest: Int?, val station: String, var status: String = "new",
) {
    val subtotal: BigDecimal get() = unit.multiply(BigDecimal(quantity))
}

class Order(
    val id: Long, val number: Long, var table: String, var status: String, val createdBy: Long,
    val timing: String, val fulfillment: String, val createdAt: String = stamp(),
) {
    val items = mutableListOf<Item>()
    var paidAt: String? = null
    var payMethod = ""
    var performer: Long? = null
    var comment = ""
    var customerName = ""
    var kassaWaiting = false
    var cloudPending = false
    var evotorCloud = false
    var receiptSent = false
    var refundState = ""
    var refundSince = 0L
    var restock = false
    var closedAt: String? = null
    var guestPhone: String? = null
    var bonusSpent: BigDecimal = BigDecimal.ZERO
    val served = mutableSetOf<String>()
    val started = mutableMapOf<String, String>()
    val readyAt = mutableMapOf<String, String>()

    val total: BigDecimal get() = items.sum()
    val payable: BigDecimal get() = total - bonusSpent
    val ready get() = items.isNotEmpty() && items.all { it.status == "ready" }
    val title get() = if (table.isBlank()) "Заказ №$number" else "Стол $table · №$number"

    /** new, in_progress or ready, as the board's expected_status reads it. */
    fun workStatus() = when {
        ready -> "ready"
        items.all { it.status == "new" } -> "new"
        else -> "in_progress"
    }

    /** "" without items for the station, else new | in_progress | ready. */
    fun stationStatus(station: String): String {
        val own = items.filter { it.station == station }
        return when {
            own.isEmpty() -> ""
            own.all { it.status == "ready" } -> "ready"
            own.all { it.status == "new" } -> "new"
            else -> "in_progress"
        }
    }

    /** Keeps the start and ready marks of each station in step with its items. */
    fun touch() {
        for (station in listOf("kitchen", "bar")) {
            when (stationStatus(station)) {
                "" , "new" -> { started.remove(station); readyAt.remove(station) }
                "in_progress" -> { started.getOrPut(station, ::stamp); readyAt.remove(station) }
                "ready" -> { started.getOrPut(station, ::stamp); readyAt.getOrPut(station, ::stamp) }
            }
        }
    }

    fun readyStations(): List<String> =
        if (status !in setOf("open", "awaiting", "paid")) emptyList()
        else listOf("kitchen", "bar").filter { stationStatus(it) == "ready" && it !in served }
}

class Guest(val phone: String, val name: String, var balance: BigDecimal, val birth: LocalDate? = null)
class Shift(var state: String, var startedAt: String? = null, var endedAt: String? = null)
class Token(val user: User, var expires: Long)
class PayRequest(val id: String, val orderId: Long, val amount: BigDecimal, var state: String = "waiting")
class Attempt(
    val id: Long, val orderId: Long, val key: String, val requestId: String?, val method: String,
    val amount: BigDecimal, var state: String,
)
class CloudCommand(val id: String, val orderId: Long, val retryOf: String?, val amount: BigDecimal, var state: String = "queued", var synced: Boolean = false)
class LanCommand(val id: String, val orderId: Long, val device: String, val blank: Any?, var result: JSONObject? = null)

private val ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX")
fun stamp(minutesAgo: Long = 0): String = OffsetDateTime.now().minusMinutes(minutesAgo).format(ISO)
fun money(value: BigDecimal): String = value.setScale(2, RoundingMode.HALF_UP).toPlainString()
fun rub(text: String) = BigDecimal(text)
fun today(): String = LocalDate.now().toString()

/** "+7" and ten digits, like the app's bonusPhone; null for anything else. */
fun phone(input: String): String? {
    val digits = input.filter { it in '0'..'9' }
    return when {
        digits.length == 10 -> "+7$digits"
        digits.length == 11 && digits.first() in "78" -> "+7${digits.drop(1)}"
        else -> null
    }
}

/** One venue (one Host): its settings and everything the API changes. */
class Venue(val host: String, val settings: SiteSettings, val demo: Boolean = false) {
    val users = mutableListOf<User>()
    val categories = mutableListOf<Category>()
    val products = mutableListOf<Product>()
    val tables = mutableListOf<String>()
    var hallPlan: JSONObject = JSONObject().put("zones", JSONArray())
    val orders = linkedMapOf<Long, Order>()
    val guests = linkedMapOf<String, Guest>()
    val shifts = mutableMapOf<Long, Shift>()
    val access = mutableMapOf<String, Token>()
    val refresh = mutableMapOf<String, Token>()
    val challenges = mutableMapOf<String, Long>()
    val requestIds = mutableMapOf<String, Long>()
    val requests = mutableListOf<PayRequest>()
    val attempts = mutableListOf<Attempt>()
    val cloud = mutableListOf<CloudCommand>()
    val lan = mutableListOf<LanCommand>()
    var boundKey: String? = null
    var generation = 1L
    var calls = 0L
    private var nextOrder = 100L
    private var nextNumber = 0L
    private var nextItem = 5000L
    var nextAttempt = 1L

    fun itemId() = nextItem++
    fun newOrder(table: String, status: String, by: Long, minutesAgo: Long = 0): Order {
        val counter = settings.counter
        return Order(nextOrder++, ++nextNumber, table, status, by,
            if (counter) settings.paymentTiming else "after", if (counter) "pickup" else "dine_in",
            stamp(minutesAgo)).also { orders[it.id] = it }
    }

    fun variant(id: Long): Pair<Product, Variant>? = products.firstNotNullOfOrNull { p ->
        p.variants.firstOrNull { it.id == id }?.let { p to it }
    }

    fun station(product: Product) = categories.first { it.id == product.category }.station

    /** Makes an item as an order line does: price of the variant plus the chosen options. */
    fun item(variantId: Long, quantity: Int, guest: Int? = null, modifiers: List<Long> = emptyList(), status: String = "new"): Item {
        val (product, variant) = checkNotNull(variant(variantId))
        val chosen = product.groups.flatMap { it.modifiers }.filter { it.id in modifiers }
        val caption = (listOf(variant.label) + chosen.map { it.name }).filter { it.isNotBlank() }.joinToString(" · ")
        return Item(itemId(), product.name, caption, chosen.fold(variant.price) { sum, m -> sum + m.delta },
            quantity, guest, station(product), status)
    }

    fun pendingPayment(o: Order) = o.cloudPending || attempts.any { it.orderId == o.id && it.state == "lost" }
    fun editable(o: Order) = o.paidAt == null && !o.receiptSent && o.status in LIVE
    fun hallOpen(o: Order) = o.table.isNotBlank() && o.status == "open" && editable(o) && !pendingPayment(o) && !o.kassaWaiting

    fun guestJson(g: Guest): JSONObject = JSONObject().put("name", g.name).put("phone", g.phone).put("balance", money(g.balance))

    fun orderJson(o: Order): JSONObject {
        val items = array(o.items) {
            JSONObject().put("id", it.id).put("product_name", it.name).put("status", it.status)
                .put("quantity", it.quantity).put("subtotal", money(it.subtotal)).put("options_text", it.options)
                .put("guest", it.guest ?: JSONObject.NULL).put("station", it.station)
        }
        val json = JSONObject().put("id", o.id).put("daily_number", o.number).put("table", o.table)
            .put("total", money(o.total)).put("payable", money(o.payable)).put("status", o.status)
            .put("items", items).put("paid_at", o.paidAt ?: JSONObject.NULL)
            .put("performer_name", users.firstOrNull { it.id == o.performer }?.name.orEmpty())
            .put("pay_method", o.payMethod).put("payment_timing", o.timing)
            .put("fulfillment", JSONObject().put("method", o.fulfillment))
            .put("payment_pending", pendingPayment(o)).put("kassa_waiting", o.kassaWaiting)
            .put("food_status", o.stationStatus("kitchen")).put("drinks_status", o.stationStatus("bar"))
            .put("has_drinks", o.items.any { it.station == "bar" })
            .put("food_served", "kitchen" in o.served).put("drinks_served", "bar" in o.served)
            .put("created_at", o.createdAt).put("comment", o.comment).put("evotor_cloud", o.evotorCloud)
            .put("evotor_receipt_sent", o.receiptSent).put("refund_state", o.refundState).put("refund_error", "")
            .put("bonus_spent", money(o.bonusSpent)).put("customer_name", o.customerName)
        o.closedAt?.let { json.put("closed_at", it) }
        o.guestPhone?.let { guests[it] }?.let { json.put("bonus_guest", guestJson(it)) }
        o.started["kitchen"]?.let { json.put("food_started_at", it) }
        o.readyAt["kitchen"]?.let { json.put("food_ready_at", it) }
        o.started["bar"]?.let { json.put("drinks_started_at", it) }
        o.readyAt["bar"]?.let { json.put("drinks_ready_at", it) }
        return json
    }

    fun productJson(p: Product): JSONObject = JSONObject().put("id", p.id).put("category", p.category)
        .put("name", p.name).put("description", p.description)
        .put("thumbnail", if (p.image) "/media/products/${p.id}-thumb.png" else JSONObject.NULL)
        .put("image", if (p.image) "/media/products/${p.id}.png" else JSONObject.NULL)
        .put("is_available", p.available).put("is_archived", p.archived)
        .put("variants", array(p.variants) {
            JSONObject().put("id", it.id).put("label", it.label).put("price", money(it.price))
                .put("is_active", it.active).put("is_stopped", it.stopped)
        })
        .put("modifier_groups", array(p.groups) { g ->
            JSONObject().put("id", g.id).put("name", g.name).put("min_choices", g.min).put("max_choices", g.max)
                .put("modifiers", array(g.modifiers) {
                    JSONObject().put("id", it.id).put("name", it.name).put("price_delta", money(it.delta)).put("is_stopped", it.stopped)
                })
        })
}

private fun users() = listOf(
    User(1, "admin", "admin123", "admin", "Ирина Админова"),
    User(2, "waiter", "waiter123", "waiter", "Олег Официантов"),
    User(3, "bar", "bar123", "bar", "Борис Бармен"),
    User(4, "cook", "cook123", "cook", "Павел Поваров"),
    User(5, "warehouse", "warehouse123", "warehouse", "Ким Кладовщик"),
)

/** The same menu on every venue: variants, option groups, a stopped, an archived and a hidden dish. */
private fun Venue.menu() {
    categories += listOf(Category(1, "Горячее", "kitchen"), Category(2, "Напитки", "bar"),
        Category(3, "Десерты", "kitchen"), Category(4, "Сезонное", "kitchen", active = false))
    products += listOf(
        Product(1, 1, "Борщ", "Со сметаной и зеленью", listOf(Variant(11, "300 мл", rub("250.00")), Variant(12, "500 мл", rub("350.00"))),
            listOf(ModGroup(101, "Добавки", 0, 2, listOf(Modifier(1001, "Сметана", rub("30.00")),
                Modifier(1002, "Хлеб", rub("20.00")), Modifier(1003, "Чеснок", rub("10.00"), stopped = true))))),
        Product(2, 1, "Паста карбонара", "Бекон, сливки, пармезан", listOf(Variant(21, "", rub("450.00"))),
            listOf(ModGroup(102, "Паста", 1, 1, listOf(Modifier(1004, "Спагетти", rub("0.00")), Modifier(1005, "Феттучине", rub("0.00")))))),
        Product(3, 2, "Капучино", "", listOf(Variant(31, "250 мл", rub("150.00")), Variant(32, "350 мл", rub("190.00"))),
            listOf(ModGroup(103, "Молоко", 0, 1, listOf(Modifier(1006, "Овсяное", rub("40.00")), Modifier(1007, "Безлактозное", rub("30.00")))),
                ModGroup(104, "Сироп", 0, 2, listOf(Modifier(1008, "Ваниль", rub("25.00")), Modifier(1009, "Карамель", rub("25.00")))))),
        Product(4, 2, "Лимонад", "Домашний", listOf(Variant(41, "", rub("120.00")), Variant(42, "1 л", rub("390.00"), active = false)), image = false),
        Product(5, 3, "Чизкейк", "", listOf(Variant(51, "", rub("280.00"), stopped = true))),
        Product(6, 1, "Салат оливье", "", listOf(Variant(61, "", rub("210.00"))), archived = true),
        Product(7, 2, "Морс", "", listOf(Variant(71, "", rub("110.00"))), available = false),
    )
}

private fun Venue.people(shiftStates: Map<Long, String>) {
    users += users()
    shiftStates.forEach { (id, state) -> shifts[id] = Shift(state, if (state == "open") stamp(180) else null) }
    guests["+79990000001"] = Guest("+79990000001", "Анна Смирнова", rub("500.00"))
    guests["+79990000002"] = Guest("+79990000002", "Пётр Иванов", rub("40.00"))
}

private val STAFF_SHIFTS = mapOf(1L to "open", 2L to "scheduled", 3L to "scheduled", 4L to "open")

fun counterVenue(host: String) = Venue(host, SiteSettings("Кофейня «Первая»", "counter",
    mutableSetOf("stations", "loyalty", "shifts"), mutableMapOf("kassa_payment" to true, "evotor_cloud" to true,
        "tablet_payment_simulator" to true, "bonus_enabled" to true, "bonus_redeem_waiter" to true,
        "evotor_lan" to true, "evotor_lan_payment" to false))).apply {
    menu(); people(STAFF_SHIFTS)
    newOrder("", "open", 2, 12).apply { items += listOf(item(31, 2, modifiers = listOf(1006)), item(11, 1)) }
    newOrder("", "open", 2, 25).apply {
        items += listOf(item(21, 1, modifiers = listOf(1004), status = "in_progress"), item(41, 1, status = "ready")); touch()
    }
    val ready = newOrder("", "open", 2, 40).apply { items += listOf(item(12, 1, status = "ready"), item(32, 1, status = "ready")); touch() }
    requests += PayRequest(UUID.randomUUID().toString(), ready.id, ready.payable)
    newOrder("", "paid", 1, 90).apply {
        items += listOf(item(31, 1, status = "ready"), item(11, 2, status = "ready")); touch()
        paidAt = stamp(80); payMethod = "card"; closedAt = stamp(75); guestPhone = "+79990000001"
    }
}

/**
 * Hall plan, as decodeHall() should read it (HallZone, HallPlace, Fixture):
 * {"zones":[{"name","width","height",
 *   "tables":[{"name","x","y","round","turned","width","height","angle"}],
 *   "interior":[{"kind","label","x","y","width","height","angle"}]}]}
 * Table names are those of tables/.
 */
private fun place(name: String, x: Int, y: Int, round: Boolean = false, turned: Boolean = false, w: Int = 120, h: Int = 80, angle: Double = 0.0) =
    JSONObject().put("name", name).put("x", x).put("y", y).put("round", round).put("turned", turned)
        .put("width", w).put("height", h).put("angle", angle)
private fun fixture(kind: String, label: String, x: Int, y: Int, w: Int, h: Int, angle: Double = 0.0) =
    JSONObject().put("kind", kind).put("label", label).put("x", x).put("y", y).put("width", w).put("height", h).put("angle", angle)

fun hallVenue(host: String) = Venue(host, SiteSettings("Ресторан «Зал»", "hall",
    mutableSetOf("stations", "loyalty", "shifts"), mutableMapOf("kassa_payment" to false, "evotor_cloud" to false,
        "tablet_payment_simulator" to false, "bonus_enabled" to true, "bonus_redeem_waiter" to true,
        "evotor_lan" to false, "evotor_lan_payment" to false))).apply {
    menu(); people(STAFF_SHIFTS)
    val main = JSONArray().put(place("1", 60, 60)).put(place("2", 240, 60)).put(place("3", 420, 60, round = true, w = 90, h = 90))
        .put(place("4", 60, 240, turned = true)).put(place("5", 240, 240, angle = 45.0))
    val terrace = JSONArray().put(place("6", 40, 40, round = true, w = 80, h = 80)).put(place("VIP", 200, 40, w = 160, h = 90))
    hallPlan = JSONObject().put("zones", JSONArray()
        .put(JSONObject().put("name", "Основной зал").put("width", 640).put("height", 420).put("tables", main)
            .put("interior", JSONArray().put(fixture("bar", "Бар", 420, 300, 200, 60)).put(fixture("door", "Вход", 0, 380, 80, 40))))
        .put(JSONObject().put("name", "Веранда").put("width", 420).put("height", 200).put("tables", terrace)
            .put("interior", JSONArray().put(fixture("plant", "", 380, 150, 30, 30, 15.0)))))
    tables += listOf("1", "2", "3", "4", "5", "6", "VIP")
    newOrder("1", "open", 2, 30).apply {
        items += listOf(item(11, 1, 1, listOf(1001), "ready"), item(31, 1, 2, status = "ready"), item(21, 1, 2, listOf(1005), "in_progress")); touch()
    }
    newOrder("2", "open", 2, 10).apply { items += listOf(item(12, 2, 1), item(41, 2)); comment = "Без лука" }
    newOrder("3", "open", 1, 60).apply {
        items += listOf(item(31, 2, status = "ready"), item(11, 1, status = "ready")); touch(); served += listOf("kitchen", "bar")
        paidAt = stamp(5); payMethod = "cash"
    }
    newOrder("", "requested", 2, 3).apply { items += listOf(item(31, 1), item(41, 1)); customerName = "Гость по QR" }
}

fun demoVenue(host: String) = Venue(host, SiteSettings("Демо-заведение", "counter",
    mutableSetOf("stations", "loyalty", "shifts"), mutableMapOf("tablet_payment_simulator" to true, "bonus_enabled" to true)),
    demo = true).apply {
    menu(); people(STAFF_SHIFTS)
    newOrder("", "open", 2, 5).apply { items += listOf(item(31, 1), item(21, 1, modifiers = listOf(1004))) }
}
