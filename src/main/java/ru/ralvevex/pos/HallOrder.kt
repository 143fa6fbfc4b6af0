/*
 * Renders a dine-in order as a scrolling body above a fixed footer. The body holds edit buttons,
 * the order comment, one ticket per kitchen station and per-guest subtotals; the footer holds the
 * total, the add control and the caller's checkout content. HallOrder groups the items by station
 * and by guest, picks a wide or narrow layout at 740dp and passes its callbacks down to
 * StationTicket, ItemMenu and HallOrderFooter. The only state kept here is the scroll position and
 * each line menu's open flag. Edits, removals, serving and ready-at-register actions go out
 * through the callbacks.
 */
package ru.ralvevex.pos

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.math.BigDecimal

/**
 * Both editable and order.hallOpen must be true for the edit buttons to appear and for line taps
 * to work. busy disables every control, and canServe gates the serve and ready-at-register
 * buttons. When site is null, no station is treated as switched off, because null == false is
 * false.
 */
@Composable
fun HallOrder(
    order: BoardOrder,
    editable: Boolean,
    busy: Boolean,
    canServe: Boolean,
    add: () -> Unit,
    remove: (Long) -> Unit,
    serve: (Serving) -> Unit,
    edit: (HallEdit) -> Unit,
    site: Site?,
    readyAtRegister: (BoardItem) -> Unit,
    checkout: @Composable () -> Unit
) {
    // Kitchen section goes first, other stations keep their order
    val stationSections = order.items.groupBy { it.station }.entries.sortedWith(compareBy { it.key != "kitchen" })
    // Items with no guest fall under a null key.
    val byGuest = order.items.groupBy { it.guest }
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Example: an 800dp-wide screen is wide, so it gets side-by-side tickets, the hint text
        // and a two-column footer. A 600dp screen stacks everything.
        val wide = maxWidth >= 740.dp
        Column(Modifier.fillMaxSize()) {
            // weight(1f) gives the scrolling body whatever height the divider and footer leave, so
            // the footer stays pinned at the bottom while the body scrolls.
            Column(
                Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
            if (editable && order.hallOpen) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Sends HallEdit.Comment to the caller. Like the guests button, it is disabled
                    // while busy.
                    OutlinedButton(
                        onClick = { edit(HallEdit.Comment) },
                        modifier = Modifier.heightIn(min = 52.dp),
                        enabled = !busy,
                        shape = RoundedCornerShape(12.dp)
                    ) {
                        Icon(Icons.Default.Tune, contentDescription = null)
                        Spacer(Modifier.width(8.dp))
                        Text("Скидка · Чаевые", fontWeight = FontWeight.SemiBold)
                    }
                    OutlinedButton(
                        onClick = { edit(HallEdit.Transfer) },
                        modifier = Modifier.heightIn(min = 52.dp),
                        enabled = !busy,
                        shape = RoundedCornerShape(12.dp)
                    ) {
                        Icon(Icons.Default.People, contentDescription = null)
                        Spacer(Modifier.width(8.dp))
                        Text("Гости", fontWeight = FontWeight.SemiBold)
                    }
                    // The hint is shown only when there is room for it beside the two buttons.
                    if (wide) {
                        Text(
                            "Нажмите на блюдо, чтобы изменить количество или гостя",
                            color = muted,
                            fontSize = 14.sp
                        )
                    }
                }
            }
            // A comment made only of whitespace is not shown.
            if (order.comment.isNotBlank()) {
                OrderNote(order.comment)
            }
            // Tickets go side by side only when there are two or more stations. A single station
            // falls through to the stacked branch even on a wide screen, so it does not stretch
            // across the full width.
            if (wide && stationSections.size > 1) {
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // The station counts as switched off only if site exists and reports it
                    // disabled. That flag relabels the ticket and enables the ready-at-register
                    // button.
                    stationSections.forEach { (station, stationItems) ->
                        StationTicket(
                            order, station, stationItems, editable, busy, canServe,
                            remove, serve, edit, site?.enabled(station) == false, readyAtRegister, Modifier.weight(1f)
                        )
                    }
                }
            } else {
                // Stacked tickets fill the width but are capped at 680dp.
                stationSections.forEach { (station, stationItems) ->
                    StationTicket(
                        order, station, stationItems, editable, busy, canServe,
                        remove, serve, edit, site?.enabled(station) == false, readyAtRegister,
                        Modifier.widthIn(max = 680.dp).fillMaxWidth()
                    )
                }
            }
            // The guest summary appears once any item has a guest. After that, every group is
            // listed, including the null group of unassigned items.
            if (byGuest.keys.any { it != null }) {
                Text("По гостям", color = muted, fontWeight = FontWeight.Bold)
                // compareBy on the key puts the null group first, followed by guests in natural
                // order.
                byGuest.toSortedMap(compareBy { it }).forEach { (guest, guestItems) ->
                    val label = guestLabel(guest)
                    // Subtotals are summed in BigDecimal, starting from zero. Example: 120.50 and
                    // 80 give 200.50, with no floating-point rounding.
                    val sum = guestItems.fold(BigDecimal.valueOf(0)) { total, item -> total + BigDecimal(item.subtotal) }
                    Text("$label · ${rubles(sum)}")
                }
            }
            }
            // The divider and footer sit outside the scrolling column, so they are always visible.
            HorizontalDivider(color = divider)
            Surface(color = panel) {
                HallOrderFooter(wide, checkout, editable, add, busy, order)
            }
        }
    }
}

/**
 * Draws one station's card: a title with a status badge, one row per item and, when the station is
 * ready, a full-width serve button. The status is chosen in priority order: served, then ready to
 * serve, then cooking if any row has left "new", otherwise queued. Example: rows with statuses new
 * and in_progress, neither ready nor served, show "Готовится".
 */
@Composable
private fun StationTicket(
    order: BoardOrder,
    station: String,
    rows: List<BoardItem>,
    editable: Boolean,
    busy: Boolean,
    canServe: Boolean,
    remove: (Long) -> Unit,
    serve: (Serving) -> Unit,
    edit: (HallEdit) -> Unit,
    atRegister: Boolean,
    readyAtRegister: (BoardItem) -> Unit,
    modifier: Modifier
) {
    // Readiness and served state come from the whole order, not from these rows.
    val ready = station in order.readyStations()
    val done = order.served(station)
    val title = stationLabel(station, atRegister)
    // The order of the branches matters. A served station that also appears ready must still read
    // as served.
    val status = when {
        done -> "Подано"
        ready -> "К подаче"
        rows.any { it.status != "new" } -> "Готовится"
        else -> "В очереди"
    }
    Surface(modifier = modifier, shape = RoundedCornerShape(16.dp), color = raised) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(title, Modifier.weight(1f), fontSize = 20.sp, fontWeight = FontWeight.Bold, fontFamily = display)
                Surface(
                    shape = RoundedCornerShape(8.dp),
                    color = if (ready || done) successBackground else panel
                ) {
                    // The badge background turns to the success colour once the station is ready
                    // or served.
                    StationStatusBadge(status, ready, done)
                }
            }
            HorizontalDivider(color = divider)
            // key(row.id) ties each row's remembered state, such as the menu's open flag, to the
            // item rather than to its position when rows are added or removed.
            rows.forEach { row ->
                key(row.id) {
                    // Tapping a row opens the quantity and guest editor for that item. This works
                    // only when editable, the hall is open and nothing is busy.
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .heightIn(min = 56.dp)
                            .clickable(
                                enabled = editable && order.hallOpen && !busy,
                                onClickLabel = "Количество и гость"
                            ) { edit(HallEdit.Line(row)) },
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        // The quantity badge is highlighted only while the row can be edited.
                        Surface(
                            shape = RoundedCornerShape(10.dp),
                            color = if (editable && order.hallOpen) selected else panel
                        ) { ItemQuantityBadge(row, editable, order) }
                        Column(Modifier.weight(1f)) {
                            Text(row.name, fontSize = 19.sp, fontWeight = FontWeight.SemiBold)
                            if (row.options.isNotBlank()) {
                                Text(row.options, color = muted)
                            }
                            // In edit mode the guest line is always shown, even for an unassigned
                            // item, as a prompt. Otherwise it appears only when a guest is set.
                            if (editable && order.hallOpen) {
                                Text("${guestLabel(row.guest)} · Изменить", color = muted, fontSize = 14.sp)
                            } else if (row.guest != null) {
                                Text(guestLabel(row.guest), color = muted)
                            }
                            // Per-row cooking states are shown only while the station is still in
                            // progress and has more than one row. A single row relies on the
                            // header badge.
                            if (!ready && !done && rows.size > 1) {
                                when (row.status) {
                                    "ready" -> Text("Готово", color = success)
                                    "in_progress" -> Text("Готовится", color = boardInProgress)
                                    else -> Text("В очереди", color = muted)
                                }
                            }
                        }
                        // Line subtotal converted to BigDecimal before formatting.
                        Text(rubles(BigDecimal(row.subtotal)), fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                        // Shown only for a station the site has switched off (atRegister). It
                        // requires serve permission and disappears once the row is ready.
                        if (atRegister && canServe && row.status != "ready") {
                            Button(
                                onClick = { readyAtRegister(row) },
                                enabled = !busy
                            ) { ReadyAtRegisterLabel() }
                        }
                        // The remove menu depends only on editable, not on hallOpen.
                        if (editable) {
                            ItemMenu(row, busy) { remove(row.id) }
                        }
                    }
                }
            }
            // The serve button needs the station to be ready and the user to have serve
            // permission.
            if (ready && canServe) {
                // The click handler is built by ServeAction from serve, the order, the station and
                // the atRegister flag.
                Button(
                    ServeAction(serve, order, station, atRegister),
                    Modifier
                        .fillMaxWidth()
                        .heightIn(min = 56.dp),
                    enabled = !busy,
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = success, contentColor = ink)
                ) { StationReadyLabel(title) }
            }
        }
    }
}

/**
 * Overflow menu for one order line. Its only entry calls remove.
 */
@Composable
fun ItemMenu(line: BoardItem, busy: Boolean, remove: () -> Unit) {
    // Keying remember on line.id resets the menu to closed if this slot starts showing a different
    // line.
    var open by remember(line.id) { mutableStateOf(false) }
    Box {
        IconButton(
            { open = true },
            enabled = !busy,
            modifier = Modifier.size(52.dp)
        ) {
            Icon(
                Icons.Default.MoreVert,
                contentDescription = "Действия · ${line.name}",
                tint = muted
            )
        }
        // A tap outside the menu or a back press closes it without removing anything.
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // The menu is closed before remove is called, so it does not linger over a row that is
            // being deleted.
            DropdownMenuItem(
                text = { DropdownItemText() },
                onClick = {
                    open = false
                    remove()
                },
                enabled = !busy
            )
        }
    }
}

@Composable
private fun HallOrderFooter(
    wide: Boolean,
    checkout: @Composable () -> Unit,
    editable: Boolean,
    add: () -> Unit,
    busy: Boolean,
    order: BoardOrder
) {
    // The total and the add button; wide screens put the payment actions beside them, narrow ones
    // below.
    val summary: @Composable () -> Unit = {
        Text("Итого · ${rubles(BigDecimal(order.total))}", fontSize = 20.sp, fontWeight = FontWeight.Bold)
        OrderHeaderItem(editable, busy, add)
    }
    // On wide screens the summary and checkout get equal halves of the footer row.
    if (wide) {
        Row(Modifier.fillMaxWidth().padding(16.dp), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) { summary() }
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) { checkout() }
        }
    } else {
        // On narrow screens the checkout content is stacked under the total and the add control.
        Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            summary()
            checkout()
        }
    }
}

@Composable
private fun ReadyAtRegisterLabel() {
    Text("Готово")
}

@Composable
private fun DropdownItemText() {
    Text("Удалить")
}
