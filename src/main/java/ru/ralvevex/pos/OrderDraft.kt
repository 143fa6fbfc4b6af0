/*
 * Keeps an order being built as Compose state: lines keyed by variant, sorted options, normalized
 * price and guest, plus performer, comment and guest numbering. add, change, addGuest, selectGuest
 * and the performer and comment setters call the changed callback after mutating, but restore does
 * not. snapshot writes all state to a JSON string that restore reads back, and toRequest builds
 * the outgoing order payload. The top-level canAdd and unitPrice check and price a choice before
 * add stores a line.
 */
package ru.ralvevex.pos

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.Snapshot
import java.math.BigDecimal
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * changed receives this draft after each notifying edit and defaults to doing nothing; table is
 * left out of requests in counter mode.
 */
class OrderDraft(
    val table: String = "",
    private val changed: (OrderDraft) -> Unit = {}
) {
    // Read-only access goes through lines, so the list changes only through add, change and
    // restore.
    private val items = mutableStateListOf<DraftLine>()
    val lines: List<DraftLine> get() = items
    // Private backing state lets restore write the value without triggering changed, which the
    // public setter calls.
    private var selectedPerformer by mutableStateOf<Long?>(null)
    var performer: Long?
        get() = selectedPerformer
        set(value) {
            selectedPerformer = value
            changed(this)
        }
    private var orderComment by mutableStateOf("")
    var comment: String
        get() = orderComment
        set(value) {
            orderComment = value
            changed(this)
        }
    // New lines added at a table go to this guest; null means they get no guest.
    var activeGuest by mutableStateOf<Int?>(null)
        private set
    var guestCount by mutableStateOf(0)
        private set

    // Sums price times quantity per line; for example, 2.50 x 3 plus 1.00 x 1 gives 8.50, and an
    // empty draft gives zero.
    val total: BigDecimal
        get() = lines.fold(BigDecimal.ZERO) { sum, line -> sum + (line.price * BigDecimal.valueOf(line.quantity.toLong())) }

    fun addGuest(lastGuest: Int) {
        // Numbers past both the current count and the caller's last guest; for example, count 2
        // and lastGuest 4 give 5, which also becomes active.
        guestCount = maxOf(guestCount, lastGuest) + 1
        activeGuest = guestCount
        changed(this)
    }

    fun selectGuest(guest: Int?) {
        activeGuest = guest
        changed(this)
    }

    fun add(product: Product, variant: Variant, options: Set<Long>, atTable: Boolean) {
        if (!canAdd(product, variant, options)) return
        // Options are taken in group order, so the caption lists them that way whatever the set
        // order.
        val selected = product.groups.flatMap { it.options }.filter { it.id in options }
        val price = unitPrice(product, variant, options)
        // Options are sorted and trailing zeros are stripped so equal choices match, because
        // BigDecimal equality counts scale (2.50 differs from 2.5); the guest applies only at a
        // table.
        val key = DraftKey(variant.id, options.sorted(), price.stripTrailingZeros(), if (atTable) activeGuest else null)
        val index = items.indexOfFirst { it.key == key }
        val caption = (listOf(variant.label) + selected.map { it.name }).filter { it.isNotBlank() }.joinToString(" · ")
        if (index >= 0) {
            val line = items[index]
            // A repeat add raises the quantity and refreshes name, caption and price from the
            // current product.
            items[index] = DraftLine(key, product.name, caption, price, line.quantity + 1)
        } else {
            items.add(DraftLine(key, product.name, caption, price, 1))
        }
        changed(this)
    }

    fun change(key: DraftKey, delta: Int) {
        val index = items.indexOfFirst { it.key == key }
        // An unknown key returns without calling changed.
        if (index < 0) return
        val line = items[index]
        val quantity = line.quantity + delta
        // A result of zero or below removes the line; for example, quantity 1 with delta -1.
        if (quantity <= 0) items.removeAt(index) else items[index] = line.copy(quantity = quantity)
        changed(this)
    }

    fun toRequest(counter: Boolean, atTable: Boolean): JSONObject {
        val rows = JSONArray()
        // Lines with the same variant, options and guest are sent as one row with summed quantity
        lines.groupBy { Triple(it.key.variant, it.key.options, if (atTable) it.key.guest else null) }
            .forEach { (key, linesByKey) ->
                val (variantId, options, guest) = key
                // Lines that differ only in price fall into the same row, and when not at a table
                // every row has a null guest.
                rows.put(
                    JSONObject()
                        .put("variant", variantId)
                        .put("guest", guest ?: JSONObject.NULL)
                        .put("quantity", linesByKey.sumOf { it.quantity })
                        .put("modifiers", JSONArray(options))
                )
            }
        // Each call makes a new UUID, so rebuilding the request gives a new id; performer is left
        // out when null.
        return JSONObject()
            .put("tablet_request_id", UUID.randomUUID().toString())
            .put("table", if (counter) "" else table)
            .put("comment", comment.trim())
            .put("items", rows)
            .apply { performer?.let { put("performer", it) } }
    }

    fun snapshot(): String? {
        // Returns null while every field still holds its initial value.
        if (items.isEmpty() && performer == null && comment.isBlank() && guestCount == 0 && activeGuest == null) return null
        val draftItems = JSONArray()
        // Price is written with toPlainString so its scale survives and restore rebuilds the same
        // key.
        items.forEach { line ->
            draftItems.put(JSONObject()
                .put("variant", line.key.variant)
                .put("options", JSONArray(line.key.options))
                .put("guest", line.key.guest ?: JSONObject.NULL)
                .put("name", line.name)
                .put("caption", line.caption)
                .put("price", line.price.toPlainString())
                .put("quantity", line.quantity))
        }
        return JSONObject()
            .put("items", draftItems)
            .put("comment", comment)
            .put("performer", performer ?: JSONObject.NULL)
            .put("guest_count", guestCount)
            .put("active_guest", activeGuest ?: JSONObject.NULL)
            .toString()
    }

    fun restore(snapshot: String) {
        val json = JSONObject(snapshot)
        val cached = json.getJSONArray("items")
        // All lines are parsed before any state changes, so a missing required field throws
        // JSONException and leaves the draft as it was.
        val restored = (0 until cached.length()).map { i ->
            val line = cached.getJSONObject(i)
            val options = line.getJSONArray("options")
            val price = BigDecimal(line.getString("price"))
            // optInt gives 0 for a JSON null guest, and takeIf turns 0 or below back into null;
            // the key price is stripped, as in add.
            DraftLine(
                DraftKey(line.getLong("variant"), List(options.length()) { options.getLong(it) }, price.stripTrailingZeros(), line.optInt("guest").takeIf { it > 0 }),
                line.getString("name"),
                line.getString("caption"),
                price,
                line.getInt("quantity")
            )
        }
        // Applied atomically and without notifying the change listener
        Snapshot.withMutableSnapshot {
            items.clear()
            items.addAll(restored)
            orderComment = json.optString("comment")
            // A null performer reads as 0 and becomes null again.
            selectedPerformer = json.optLong("performer").takeIf { it > 0 }
            guestCount = json.optInt("guest_count")
            activeGuest = json.optInt("active_guest").takeIf { it > 0 }
        }
    }

}

/**
 * Null gives the fixed fallback label; any number gives a label with that number.
 */
fun guestLabel(guest: Int?): String = guest?.let { "Гость $it" } ?: "Общий"

fun canAdd(product: Product, variant: Variant, selected: Set<Long>): Boolean {
    // Rejects unavailable products, stopped variants and variants not listed on the product.
    if (!product.available || variant.stopped || variant !in product.variants) return false
    val available = product.groups.flatMap { it.options }.filter { !it.stopped }.map { it.id }.toSet()
    // Every selected id must be a non-stopped option of this product, so unknown ids fail here.
    if (!available.containsAll(selected)) return false
    // Each group needs a count between min and max inclusive; for example, min 1 max 1 with
    // nothing picked fails, and a product with no groups passes.
    return product.groups.all { group ->
        val count = group.options.count { it.id in selected }
        count in group.min..group.max
    }
}

fun unitPrice(product: Product, variant: Variant, selected: Set<Long>): BigDecimal {
    // Adds each selected option's delta to the variant price, so 300 with deltas 50 and 20 gives
    // 370; there is no check here, and add runs canAdd first.
    var price = variant.price
    product.groups.flatMap { it.options }.filter { it.id in selected }.forEach { price += it.delta }
    return price
}
