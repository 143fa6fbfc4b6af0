/*
 * Derives hall-side views from board orders: which stations have ready but unserved items, a
 * status label for each order, the queue of servings to carry out, and a combined bill for one
 * table. The queue is drawn as an adaptive grid of cards. ServingAlert calls signalArrival
 * whenever a serving key appears that was absent on the previous pass. TablePayment shows a table
 * bill in a dialog where the whole table, shared items or one guest can be picked. The pick scopes
 * the shown amount and is handed to pay along with a payment method name.
 */
package ru.ralvevex.pos

import android.media.AudioManager
import android.media.ToneGenerator
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/**
 * Kitchen maps to foodServed and bar to drinksServed. Any other station counts as not served, so
 * an order holding an item for an unknown station never reaches the served case in hallStatus.
 */
internal fun BoardOrder.served(station: String) =
    when (station) {
        "kitchen" -> foodServed
        "bar" -> drinksServed
        else -> false
    }

/** Positions that belong to [station]. */
internal fun BoardOrder.stationItems(station: String): List<BoardItem> =
    items.filter { it.station == station }

/**
 * Returns at most kitchen, then bar, in that order. A station is listed only if its status is
 * ready, it is not yet served, and the order actually holds an item for it. For example,
 * foodStatus ready on an order with only bar items yields no kitchen entry.
 */
internal fun BoardOrder.readyStations(): List<String> {
    // Orders in any other status have no ready stations, which also keeps them out of servings.
    if (status !in setOf("open", "awaiting", "paid")) return emptyList()
    return buildList {
        if (foodStatus == "ready" && !foodServed && items.any { it.station == "kitchen" }) {
            add("kitchen")
        }
        // Bar additionally requires hasDrinks to be true.
        if (hasDrinks && drinksStatus == "ready" && !drinksServed && items.any { it.station == "bar" }) {
            add("bar")
        }
    }
}

/**
 * Cases are checked top-down, so an order with anything ready shows the to-serve label even while
 * another station is still working. The served case needs a non-empty item list in which every
 * item's station is served. After that, any item past status new means cooking; otherwise the
 * order is new.
 */
internal fun BoardOrder.hallStatus(): String =
    when {
        readyStations().isNotEmpty() -> "К подаче"
        items.isNotEmpty() && items.all { served(it.station) } -> "Подано"
        items.any { it.status != "new" } -> "Готовится"
        else -> "Новый"
    }

/**
 * atRegister only switches the wording for bar and kitchen. Any other station gets the generic
 * label either way.
 */
internal fun stationLabel(station: String, atRegister: Boolean) =
    when (station) {
        "bar" -> if (atRegister) "Касса · напитки" else "Бар"
        "kitchen" -> if (atRegister) "Касса · блюда" else "Кухня"
        else -> "Позиции"
    }

/**
 * Produces one Serving per ready station of each order, keeping list order. The flag is true only
 * when a site is given and site.enabled(station) returns false; with no site it is always false.
 */
internal fun List<BoardOrder>.servings(site: Site? = null): List<Serving> =
    flatMap { order ->
        order.readyStations().map { station -> Serving(order, station, site != null && !site.enabled(station)) }
    }

/**
 * Collects every order whose table equals the given name, and returns null for a blank name or
 * when nothing matches.
 */
internal fun List<BoardOrder>.tableBill(table: String): TableBill? {
    val orders = filter { it.table == table }
    if (table.isBlank() || orders.isEmpty()) return null
    // Only a table whose orders are all open, with no payment or receipt in progress, gets a bill.
    if (orders.any { it.status != "open" || it.paymentPending || it.kassaWaiting || it.evotorReceiptSent }) {
        return null
    }

    // Orders are sorted by id and their lines by id. Each line is copied with its station cleared
    // to an empty string, and the guest is the phone of order.guest when one is present.
    return TableBill(
        table = table,
        orders =
            orders.sortedBy { it.id }.map { order ->
                BillOrder(
                    id = order.id,
                    paid = order.paid,
                    payable = order.payable,
                    lines = order.items.sortedBy { it.id }.map { item -> item.copy(station = "") },
                    guestPhone = order.guest?.phone,
                    spent = order.spent,
                )
            },
    )
}

/**
 * Beeps when the queue gains a key it did not have on the previous pass; the first pass
 * only records the baseline.
 */
@Composable
internal fun ServingAlert(queue: List<Serving>) {
    // Null marks the first pass. remember keeps the baseline across recompositions.
    val previous = remember { mutableStateOf<Set<String>?>(null) }
    val current = queue.map { it.key }.toSet()
    // Keyed on the key set, so the effect reruns only when the set changes. A removal alone just
    // moves the baseline: {a,b} to {b} stays silent, while {b} to {b,c} beeps.
    LaunchedEffect(current) {
        val before = previous.value
        previous.value = current
        if (before != null && current.any { it !in before }) signalArrival()
    }
}

@Composable
internal fun ServingQueue(
    queue: List<Serving>,
    enabled: Boolean,
    serve: (Serving) -> Unit,
) {
    // Cards are at least 300dp wide, with as many columns as fit.
    LazyVerticalGrid(
        columns = GridCells.Adaptive(300.dp),
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The empty-queue message spans the whole grid row.
        if (queue.isEmpty()) item(span = { GridItemSpan(maxLineSpan) }) { emptyQueueMessage() }
        // Cards are keyed by Serving.key so each keeps its identity as the queue reorders.
        items(queue.size, key = { queue[it].key }) { ServingQueueItem(queue, enabled, serve)(this, it) }
    }
}

@Composable
internal fun TablePayment(
    bill: TableBill,
    enabled: Boolean,
    dismiss: () -> Unit,
    onRegister: Boolean,
    bonus: @Composable (Long) -> Unit,
    pay: (String, Int?) -> Unit,
) {
    // Null means the whole table. remember(bill) resets the choice to the whole table whenever a
    // different bill arrives.
    val guestState = remember(bill) { mutableStateOf<Int?>(null) }
    var guest by guestState
    val scoped = bill.forGuest(guest)
    // Per-guest choices appear only if bill.guests holds a number above zero.
    val splittable = bill.guests.any { it > 0 }

    AlertDialog(
        onDismissRequest = dismiss,
        title = {
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                Text(
                    text = "Стол ${bill.table}",
                    modifier = Modifier.weight(1f),
                    fontFamily = display,
                    fontWeight = FontWeight.Bold,
                )
                Text(rubles(scoped.amount), color = orange, fontSize = 26.sp, fontWeight = FontWeight.Bold)
            }
        },
        text = {
            Column(
                Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                if (splittable) {
                    // The whole-table option comes first, then each entry of bill.guests. The
                    // current choice is drawn as a filled Button and the rest as outlined ones,
                    // and every label carries that scope's amount.
                    listOf(null).plus(bill.guests).forEach { g ->
                        val selected = guest == g
                        val label = paymentLabel(g) + " · " + rubles(bill.forGuest(g).amount)
                        if (selected) {
                            Button(
                                onClick = { guest = g },
                                modifier = Modifier.fillMaxWidth(),
                            ) { Text(label) }
                        } else {
                            OutlinedButton(
                                onClick = { guest = g },
                                modifier = Modifier.fillMaxWidth(),
                            ) { Text(label) }
                        }
                    }
                }
                scoped.orders.forEach { order ->
                    val status = if (order.paid) "уже оплачен" else rubles(order.payable.toBigDecimal())
                    // The status suffix is dropped only when the bill has at most one order and
                    // that order is unpaid.
                    Text(
                        "Заказ №${order.id}${if (bill.orders.size <= 1 && !order.paid) "" else " · $status"}",
                        fontWeight = FontWeight.SemiBold,
                    )
                    order.lines.forEach { item ->
                        Row(
                            Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            // Options are appended after a separator only when they are not blank.
                            Text(
                                "${item.quantity} × ${item.name}${item.options.takeIf(String::isNotBlank)?.let { " · $it" } ?: ""}",
                                modifier = Modifier.weight(1f),
                                color = muted,
                            )
                            Text(rubles(item.subtotal.toBigDecimal()), color = muted)
                        }
                    }
                    // The spent-bonus line appears only for a positive amount.
                    if (order.spent.toBigDecimal().signum() > 0) {
                        Text("Списано бонусов · ${points(order.spent)}", color = success)
                    }
                    // Bonus is offered per unpaid order only while the whole table is selected.
                    if (!order.paid && guest == null) bonus(order.id)
                    HorizontalDivider(color = divider)
                }
                // The payment prompt appears only while some order is unpaid.
                if (bill.orders.any { !it.paid }) {
                    Text(
                        if (onRegister) "Один чек на выбранные позиции" else "Как гость оплатил счёт?",
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
        },
        confirmButton = {
            if (bill.orders.all(BillOrder::paid)) {
                // When every order is already paid, confirming calls pay with "bonus" and no guest
                // scope.
                TextButton(enabled = enabled, onClick = { pay("bonus", null) }) {
                    Text("Стол оплачен", fontWeight = FontWeight.Bold)
                }
            } else if (onRegister) {
                // At the register a single button sends "register" with the current guest scope.
                Button(
                    enabled = enabled,
                    onClick = { pay("register", guest) },
                ) {
                    TablePaymentButtonLabel(scoped, guestState)(this)
                }
            } else {
                Column {
                    Text(
                        "${paymentLabel(guest)} · ${rubles(scoped.amount)}",
                        fontWeight = FontWeight.Bold,
                    )
                    // Otherwise the method PaymentMethods reports is passed with the current guest
                    // scope.
                    PaymentMethods(enabled) { pay(it, guest) }
                }
            }
        },
        dismissButton = {
            TextButton(onClick = dismiss) {
                Text("Закрыть", fontWeight = FontWeight.Bold)
            }
        },
    )
}

@Composable
private fun emptyQueueMessage() {
    Text("Нет блюд к подаче", color = muted)
}

/**
 * How the guest paid: one button per method, each handing its method name to pay.
 */
@Composable
internal fun PaymentMethods(enabled: Boolean, pay: (String) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        Button(onClick = { pay("cash") }, enabled = enabled) { Text("Наличными") }
        Button(onClick = { pay("card") }, enabled = enabled) { Text("Картой") }
    }
}

/**
 * Null is the whole table, 0 the shared items, and any other number that guest.
 */
internal fun paymentLabel(guest: Int?) =
    when (guest) {
        null -> "Весь стол"
        0 -> "Общие позиции"
        else -> "Гость $guest"
    }

/**
 * A single short beep. Best-effort: if no ToneGenerator can be created, it stays silent.
 */
internal suspend fun signalArrival() {
    // Uses volume 65 on the notification stream. If construction throws, the function returns
    // without sound.
    val tone = runCatching { ToneGenerator(AudioManager.STREAM_NOTIFICATION, 65) }.getOrNull() ?: return
    try {
        // The beep lasts 160 ms, and the 200 ms delay lets it finish before the generator is
        // released.
        tone.startTone(ToneGenerator.TONE_PROP_BEEP, 160)
        delay(200)
    } finally {
        // Runs even if the coroutine is cancelled during the delay, so the generator is always
        // released.
        tone.release()
    }
}
