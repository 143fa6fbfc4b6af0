/*
 * Parses a work-shift JSON payload into a WorkShift and draws the screen where the signed-in
 * member sees that shift and opens or closes it. The screen reads the decoded shift from
 * session.workShift and never changes it. Every action goes out through the back, refresh, change
 * and openOrder callbacks. While session.busy is true, back navigation and most buttons are
 * disabled and a progress bar is shown. Closing a shift that still has open orders first shows a
 * confirmation dialog, which passes the shift's order snapshot to change; closing with no open
 * orders sends a null snapshot.
 */
package ru.ralvevex.pos

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import org.json.JSONObject

/**
 * The get* calls throw JSONException when a required key is missing: state, date, open_orders,
 * open_order_count, order_snapshot, and each order's id and number. optLong gives 0 for a missing
 * member_id, so a missing or non-positive id becomes null. isNull is true for both a missing key
 * and a JSON null, so either case leaves startedAt or endedAt as null.
 */
fun decodeWorkShift(data: JSONObject): WorkShift =
    WorkShift(
        state = data.getString("state"),
        memberId = data.optLong("member_id").takeIf { it > 0 },
        date = data.getString("date"),
        startedAt = data.optString("started_at").takeUnless { data.isNull("started_at") },
        endedAt = data.optString("ended_at").takeUnless { data.isNull("ended_at") },
        openOrders = data.getJSONArray("open_orders").let { list ->
            (0 until list.length()).map { index ->
                list.getJSONObject(index).let { order ->
                    val number = order.getLong("number")
                    // optString returns an empty string when there is no table, which selects the
                    // title without a table. For example, number 12 with table "5" gives "Стол 5 ·
                    // заказ №12".
                    val table = order.optString("table")
                    ShiftOrder(
                        id = order.getLong("id"),
                        title = if (table.isBlank()) "Заказ №$number" else "Стол $table · заказ №$number",
                    )
                }
            }
        },
        openCount = data.getInt("open_order_count"),
        snapshot = data.getString("order_snapshot"),
    )

/**
 * change receives the target state ("open" or "close") and an optional order snapshot. When
 * openOrder is null, the dialog lists orders as plain text instead of tappable buttons.
 */
@Composable
fun WorkShiftScreen(
    session: AuthState,
    back: () -> Unit,
    refresh: () -> Unit,
    change: (String, String?) -> Unit,
    openOrder: ((Long) -> Unit)?,
) {
    // When there is no shift yet, the card shows only the notice and the refresh button.
    val shift = session.workShift
    // The confirmation resets whenever the set of open orders changes.
    var confirmOpen by rememberSaveable(shift?.snapshot) { mutableStateOf(false) }
    // This handler always takes the system back gesture, so back does nothing while busy, just
    // like the disabled arrow button.
    BackHandler {
        if (!session.busy) back()
    }

    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = back, enabled = !session.busy) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
            }
            Text("Моя рабочая смена", fontFamily = display, fontWeight = FontWeight.Bold, fontSize = 21.sp)
        }
        HorizontalDivider(color = divider)
        if (session.busy) {
            LinearProgressIndicator(Modifier.fillMaxWidth())
        }
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            // The card is at most 680dp wide and centred. The outer padding sits outside the
            // rounded background and the inner padding sits inside it.
            Column(
                Modifier
                    .widthIn(max = 680.dp)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(20.dp)
                    .background(raised, RoundedCornerShape(18.dp))
                    .padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                if (shift != null) {
                    // LocalDate.parse accepts only ISO yyyy-MM-dd text and throws on anything
                    // else. The result is shown as day.month.year.
                    Text(
                        LocalDate.parse(shift.date).format(DateTimeFormatter.ofPattern("dd.MM.yyyy")),
                        color = muted,
                    )
                    // Any state not listed here, including "unassigned", shows the "not assigned"
                    // headline.
                    Text(
                        when (shift.state) {
                            "open" -> "Смена открыта"
                            "scheduled" -> "Смена назначена"
                            "closed" -> "Смена закрыта"
                            else -> "Смена не назначена"
                        },
                        fontSize = 26.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    // substring(11, 16) takes the HH:mm part of an ISO timestamp such as
                    // yyyy-MM-ddTHH:mm:ss, so the string must be at least 16 characters long.
                    shift.startedAt?.let { Text("Начало · ${it.substring(11, 16)}", color = muted) }
                    shift.endedAt?.let { Text("Завершение · ${it.substring(11, 16)}", color = muted) }
                    if (shift.state == "unassigned") {
                        Text("Попросите менеджера добавить вас в смену.", color = muted)
                    }
                    // The server-side count drives this warning, not the size of the returned
                    // list.
                    if (shift.openCount > 0) {
                        Text("Открытые заказы к передаче (${shift.openCount})", color = boardInProgress)
                    }
                    if (shift.state == "scheduled") {
                        Button(
                            onClick = { change("open", null) },
                            enabled = !session.busy,
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = 56.dp),
                        ) { Text("Открыть смену") }
                    }
                    if (shift.state == "open") {
                        // With open orders, the click only raises the dialog. Otherwise it closes
                        // the shift at once without a snapshot.
                        Button(
                            onClick = {
                                if (shift.openCount > 0) confirmOpen = true else change("close", null)
                            },
                            enabled = !session.busy,
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = 56.dp),
                        ) { Text("Закрыть смену") }
                    }
                }
                // The same notice is repeated inside the dialog, so an error stays visible while
                // the dialog covers the card.
                session.notice?.let { Text(it, color = stop) }
                OutlinedButton(
                    onClick = refresh,
                    enabled = !session.busy,
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 56.dp),
                ) { Text("Обновить") }
            }
        }
    }

    // The dialog also vanishes if a refresh moves the shift out of "open". The non-null check
    // inside shift?.state lets the lambdas below use shift directly.
    if (confirmOpen && shift?.state == "open") {
        // Confirming clears the flag first, then sends close with the snapshot that keys this
        // dialog, which is the order set the user was shown. Dismissing only clears the flag.
        AlertDialog(
            onDismissRequest = { confirmOpen = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmOpen = false
                    change("close", shift.snapshot)
                }, enabled = !session.busy) { Text("Закрыть смену") }
            },
            dismissButton = {
                TextButton(onClick = { confirmOpen = false }) { Text("Отмена") }
            },
            title = { Text("Передача открытых заказов") },
            text = {
                Column(
                    Modifier
                        .heightIn(max = 320.dp)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Text("Открытые заказы останутся на доске. Передайте их коллегам перед уходом.")
                    shift.openOrders.forEach { order ->
                        if (openOrder != null) {
                            // Opening an order leaves confirmOpen set, so the dialog is still up
                            // if the user returns to this screen.
                            TextButton(onClick = { openOrder(order.id) }, enabled = !session.busy) {
                                Text(order.title)
                            }
                        } else {
                            Text(order.title)
                        }
                    }
                    // The list can be shorter than the count. For example, openCount 7 with five
                    // listed orders shows "Ещё 2".
                    if (shift.openCount > shift.openOrders.size) {
                        Text("Ещё ${shift.openCount - shift.openOrders.size}")
                    }
                    session.notice?.let { Text(it, color = stop) }
                }
            },
        )
    }
}
