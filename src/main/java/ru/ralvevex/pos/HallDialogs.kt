/*
 * Shows one dialog for an order on the hall board, and the form depends on which edit is
 * requested: assigning a table, moving the whole order or some of its items, editing the order
 * comment, changing a line's quantity or guest, or paying to close the order. The form fields live
 * in remembered local state. On each recomposition that state is reduced to a single HallAction,
 * or to null, and the confirm button passes that action to save. Closing the order is handled
 * apart from this, through PaymentMethods. ChoiceGrid arranges table and guest choices as chips in
 * rows of three.
 */
package ru.ralvevex.pos

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.math.BigDecimal

@Composable
fun HallEditDialog(order: BoardOrder, edit: HallEdit, state: AuthState, dismiss: () -> Unit, save: (HallAction) -> Unit) {
    // The cast yields null for every variant other than Line, so item is null and the quantity and
    // guest defaults below apply.
    val line = edit as? HallEdit.Line
    val item = line?.item
    // A requested order has no table yet, so in Transfer mode the dialog assigns a table (Accept)
    // instead of moving the order.
    val needsTable = order.status == "requested"
    // The current table is preselected only for a requested order whose table appears in
    // state.tables. Otherwise nothing is selected and the confirm button stays disabled until a
    // chip is picked.
    var target by remember { mutableStateOf(order.table?.takeIf { needsTable && it in state.tables }) }
    var selected by remember { mutableStateOf(setOf<Long>()) }
    var comment by remember { mutableStateOf(order.comment) }
    var count by remember { mutableIntStateOf(item?.quantity ?: 1) }
    // At least four guest chips are offered, even for a new order; for example, lastGuest 6 gives
    // chips 0 through 6.
    var guestCount by remember { mutableIntStateOf(maxOf(4, order.lastGuest)) }
    // Guest 0 means the item is charged to the table, and an item with a null guest starts at 0.
    var guest by remember { mutableIntStateOf(item?.guest ?: 0) }
    // The quantity can be changed only for an item in "new" status or by an employee whose role is
    // "admin".
    val canWholeQuantity = item?.status == "new" || state.employee?.role == "admin"
    // This flag gates both the confirm button and the payment methods.
    val enabled = state.boardFresh && !state.busy
    // The action is rebuilt on every recomposition, and a null action disables the confirm button.
    val action = when (edit) {
        // No action exists until a target table has been chosen.
        HallEdit.Transfer -> target?.let {
            if (needsTable) HallAction.Accept(it)
            // an empty set moves the whole order
            else HallAction.Transfer(it, if (selected.size == order.items.size) emptySet() else selected)
        }
        HallEdit.Comment -> HallAction.Comment(comment)
        is HallEdit.Line -> when {
            // A quantity change takes priority over a guest change. The UI never allows both at
            // once, because the buttons lock while the guest differs and the guest picker hides
            // while the count differs.
            count != edit.item.quantity -> HallAction.Quantity(edit.item.id, count)
            // Guest 0 is sent as null, which puts the item back on the table.
            guest != (edit.item.guest ?: 0) -> HallAction.Guest(edit.item.id, guest.takeIf { it > 0 })
            else -> null
        }
        // Close produces no action here, because payment goes through the confirm-button branch
        // instead.
        HallEdit.Close -> null
    }
    val title = when (edit) {
        HallEdit.Transfer -> if (needsTable) "Назначить стол" else "Перенос · Стол ${order.table}"
        HallEdit.Comment -> "Комментарий к заказу"
        HallEdit.Close -> "Расчёт заказа №${order.id}"
        is HallEdit.Line -> edit.item.name
    }
    AlertDialog(
        onDismissRequest = dismiss,
        title = { Text(title, fontWeight = FontWeight.Bold) },
        text = {
            Column(
                Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                when {
                    edit == HallEdit.Transfer -> {
                        // The item checklist appears only when moving an order that has more than
                        // one item. A requested order, or one with a single item, shows a summary
                        // line instead.
                        if (!needsTable && order.items.size > 1) {
                            // When no items are selected, or when all of them are, the same
                            // whole-order label is shown, which matches how the action treats both
                            // cases.
                            Text(when {
                                selected.isEmpty() -> "Весь заказ"
                                selected.size != order.items.size -> "Позиций выбрано · ${selected.size}"
                                else -> "Весь заказ"
                            }, fontWeight = FontWeight.Bold)
                            Text("Для частичного переноса отметьте блюда", color = muted)
                            order.items.forEach { orderItem ->
                                Row(
                                    Modifier.fillMaxWidth().heightIn(min = 52.dp).toggleable(
                                        value = orderItem.id in selected,
                                        role = Role.Checkbox,
                                        onValueChange = {
                                            selected = if (orderItem.id in selected) selected - orderItem.id else selected + orderItem.id
                                        },
                                    ),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    // The checkbox has a null click handler, so the whole row's
                                    // toggleable handles taps and the entire row is the target.
                                    Checkbox(orderItem.id in selected, null)
                                    Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                                        Text("${orderItem.quantity} × ${orderItem.name}")
                                        // The options and the guest label are joined with " · ",
                                        // and any blank part is left out.
                                        Text(listOf(orderItem.options, guestLabel(orderItem.guest)).filter { it.isNotBlank() }.joinToString(" · "), color = muted)
                                    }
                                    Text(rubles(BigDecimal(orderItem.subtotal)))
                                }
                            }
                        } else {
                            Text("${order.title} · ${rubles(BigDecimal(order.payable))}")
                        }
                        Text(if (needsTable) "Стол для гостей" else "Куда перенести", fontWeight = FontWeight.Bold)
                        // When assigning, every table is offered; when moving, the order's own
                        // table is excluded.
                        val tables = state.tables.filter { needsTable || it != order.table }
                        if (tables.isEmpty()) Text("Нет других столов", color = muted)
                        ChoiceGrid(tables, target, TableLabel(state)) { target = it }
                    }
                    edit == HallEdit.Comment -> OutlinedTextField(
                        value = comment,
                        onValueChange = { comment = it },
                        modifier = Modifier.fillMaxWidth(),
                        supportingText = { Text("${comment.length}") },
                        minLines = 3,
                        maxLines = 6,
                    )
                    // This branch is reached only for Line edits, because the Transfer and Comment
                    // branches are matched first.
                    item != null -> {
                        if (item.options.isNotBlank()) Text(item.options, color = muted)
                        if (canWholeQuantity) Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                            Text("Количество", Modifier.weight(1f))
                            OutlinedButton(
                                onClick = { count-- },
                                Modifier.size(56.dp),
                                enabled = count > 1 && guest == (item.guest ?: 0),
                                contentPadding = PaddingValues(0.dp),
                            ) { Text("−", fontSize = 24.sp) }
                            Text(count.toString(), fontSize = 22.sp)
                            OutlinedButton(
                                onClick = { count++ },
                                Modifier.size(56.dp),
                                enabled = count < Int.MAX_VALUE && guest == (item.guest ?: 0),
                                contentPadding = PaddingValues(0.dp),
                            ) { Text("+", fontSize = 24.sp) }
                        } else Text("Приготовление началось. Количество может изменить администратор.", color = muted)
                        // The guest picker is shown only while the count still equals the item's
                        // original quantity.
                        if (count == item.quantity) {
                            Text("На чей счёт записать", fontWeight = FontWeight.Bold)
                            ChoiceGrid((0..guestCount).toList(), guest, { if (it == 0) "На стол" else "Гость $it" }) { guest = it }
                            OutlinedButton(
                                onClick = { guestCount++; guest = guestCount },
                                Modifier.heightIn(min = 52.dp),
                            ) { Text("Добавить гостя · ${guestCount + 1}", fontSize = 15.sp) }
                        }
                    }
                    edit == HallEdit.Close -> {
                        Text("Стол ${order.table} · Оплата только этого заказа")
                        order.items.forEach { Text("${it.quantity} × ${it.name}") }
                        // The bonus line appears only when the amount spent is above zero.
                        if (BigDecimal(order.spent) > BigDecimal.ZERO)
                            Text("Списано бонусов · ${points(order.spent)}", color = success)
                        Text("К оплате · ${rubles(BigDecimal(order.payable))}", fontSize = 22.sp, fontWeight = FontWeight.Bold)
                        Text("Как гость оплатил заказ?")
                    }
                }
                // The warning appears only for an action that exists but fails allowed, which is
                // also the case in which the confirm button is disabled. A null action shows no
                // warning.
                if (action?.allowed(order, state) == false)
                    Text("Проверьте сумму заказа и списанные бонусы", color = stop)
            }
        },
        confirmButton = {
            if (edit == HallEdit.Close) {
                // Payment skips `action` and `allowed`. Each method saves `Close` directly and is
                // gated only by `enabled`.
                PaymentMethods(enabled, HallEditCloseAction(save))
            } else {
                Button(onClick = { action?.let(save) }, Modifier.heightIn(min = 54.dp), enabled = enabled && action != null && action.allowed(order, state)) {
                    Text(when {
                        edit != HallEdit.Transfer -> "Сохранить"
                        // The button label shows the chosen table, or nothing before a table is
                        // picked.
                        needsTable -> "Назначить стол ${target.orEmpty()}"
                        // Selecting no items and selecting all of them both read as moving the
                        // whole order.
                        selected.isEmpty() || selected.size == order.items.size -> "Перенести заказ"
                        else -> "Перенести позиции · ${selected.size}"
                    }, fontSize = 15.sp)
                }
            }
        },
        dismissButton = { TextButton(dismiss) { Text("Отмена", fontSize = 15.sp) } },
    )
}

/**
 * A chip is marked when its value equals selected, so a null selection marks none. Tapping a chip
 * reports its value to select.
 */
@Composable private fun <T> ChoiceGrid(values: List<T>, selected: T?, label: (T) -> String, select: (T) -> Unit) {
    values.chunked(3).forEach { row ->
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            row.forEach { value ->
                FilterChip(
                    selected = value == selected,
                    onClick = { select(value) },
                    label = { Text(label(value), fontSize = 15.sp) },
                    modifier = Modifier.weight(1f).heightIn(min = 52.dp),
                )
            }
            // The last row is padded with weighted spacers so each chip keeps a third of the
            // width; for example, 7 values give rows of 3, 3 and 1, and the last row gets 2
            // spacers.
            repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
        }
    }
}
