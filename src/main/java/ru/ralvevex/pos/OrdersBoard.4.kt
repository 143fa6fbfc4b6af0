package ru.ralvevex.pos

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.math.BigDecimal

/** One order on the board: header, removal dialog, item list, totals and actions. */
@Composable
private fun OrderScreen(
    order: BoardOrder,
    atTable: Boolean,
    counter: Boolean,
    busy: Boolean,
    notice: String?,
    removalError: Pair<Long, String>?,
    message: String?,
    issued: Boolean,
    preview: Boolean,
    manual: Boolean,
    paymentReady: Boolean,
    admin: Boolean,
    site: Site,
    readyAtRegister: (BoardItem) -> Unit,
    close: () -> Unit,
    add: () -> Unit,
    issue: () -> Unit,
    remove: (BoardItem, String) -> Unit,
    simulate: (() -> Unit)?,
    serve: (Serving) -> Unit,
    edit: (HallEdit) -> Unit,
    bonus: @Composable () -> Unit,
    cashActions: @Composable () -> Unit,
) {
    // Items without a guest sort as guest 0.
    val guests = order.items.groupBy { it.guest }.toSortedMap(compareBy<Int?> { it ?: 0 })
    val editable = !issued && !preview && order.editable
    val readyToIssue = counter && !issued && !preview && order.status == "open" && order.ready && !order.delivery
    var removalId by rememberSaveable { mutableStateOf<Long?>(null) }
    // Keyed on removalId, so opening the dialog for another item starts with an empty code. Only
    // the id survives recreation; the typed code is cleared.
    var code by remember(removalId) { mutableStateOf("") }
    // Once the item leaves the order after a successful removal, this becomes null and the dialog
    // closes without removalId being reset.
    val removing = order.items.firstOrNull { it.id == removalId }

    // The dialog hides whenever the order stops being editable, for example once it is issued.
    if (removing != null && editable) {
        // Removing an item already sent to the kitchen needs a code unless at the counter or as admin.
        val needsCode = !counter && !admin && removing.status != "new"
        AlertDialog(
            onDismissRequest = { if (!busy) removalId = null },
            confirmButton = {
                TextButton(
                    onClick = { remove(removing, code) },
                    enabled = !busy && !(needsCode && code.isBlank()),
                ) { Text("Удалить") }
            },
            dismissButton = {
                TextButton(onClick = { removalId = null }, enabled = !busy) { Text("Отмена") }
            },
            title = { Text("Удалить позицию?") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(
                        removing.name + " × " + removing.quantity +
                            (if (atTable) " · " + guestLabel(removing.guest) else "")
                    )
                    // Removing the only item cancels the whole order, so the dialog warns about
                    // it.
                    if (order.items.size == 1) {
                        Text("Последняя позиция. Заказ будет отменён.")
                    }
                    if (needsCode) {
                        OutlinedTextField(
                            value = code,
                            onValueChange = { code = it },
                            enabled = !busy,
                            label = { Text("Код") },
                            visualTransformation = PasswordVisualTransformation(),
                            singleLine = true,
                        )
                    }
                    // An error is shown only for the item it was raised for. An error left over
                    // from another item is ignored.
                    val error = removalError?.takeIf { it.first == removing.id }
                    if (error != null) {
                        Text(error.second, color = stop)
                    }
                }
            },
        )
    }

    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Leaving the order is blocked while a request is running.
            IconButton(onClick = close, enabled = !busy) {
                Icon(Icons.Filled.ArrowBack, contentDescription = null)
            }
            Column(Modifier.weight(1f).padding(start = 4.dp)) {
                Text(order.title, fontSize = 21.sp, fontWeight = FontWeight.ExtraBold, fontFamily = display)
                if (counter && !issued && order.paid) {
                    Text("Оплачено", color = success)
                }
                if (issued) {
                    Text(
                        if (order.status == "refunded") "Возврат" else if (counter) "Выдан" else "Оплачен",
                        color = muted,
                    )
                }
                if (order.performer.isNotBlank()) {
                    Text("Исполнитель · " + order.performer, color = muted)
                }
            }
            if (atTable && !issued && !preview) {
                bonus()
            }
        }
        HorizontalDivider(color = divider)
        if (message != null) {
            Text(message, Modifier.padding(horizontal = 16.dp, vertical = 6.dp), color = success)
        }
        // While the removal dialog is open, the notice is hidden, and removal errors appear inside
        // the dialog instead.
        if (removing == null && notice != null) {
            Text(notice, Modifier.padding(16.dp), color = stop)
        }
        if (atTable) {
            // A missing payment connection is passed as busy, so table actions stay disabled until
            // paymentReady.
            HallOrder(
                order,
                editable,
                busy || !paymentReady,
                !preview && !issued,
                add,
                { removalId = it },
                serve,
                edit,
                site,
                readyAtRegister,
                cashActions,
            )
        } else {
            // The list takes its modifier from the caller, so the same content can fill a weighted
            // column or a panel.
            val orderItems: @Composable (Modifier) -> Unit = { modifier ->
                LazyColumn(modifier, contentPadding = PaddingValues(16.dp)) {
                    orderLines(
                        order, guests, editable, busy, add, counter, issued, preview, site,
                        readyAtRegister, paymentReady,
                    ) { removalId = it }
                }
            }
            val summary: @Composable () -> Unit = {
                Column(
                    Modifier.fillMaxWidth().padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    val due = counter && !order.paid && !issued
                    // The order-sum and bonus rows appear only at the counter when bonuses were
                    // actually spent.
                    if (counter && BigDecimal(order.spent).signum() > 0) {
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                            Text("Сумма заказа", color = muted)
                            Text(rubles(BigDecimal(order.total)))
                        }
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                            Text("Списано бонусов", color = success)
                            Text("−" + rubles(BigDecimal(order.spent)), color = success)
                        }
                        HorizontalDivider(color = divider)
                    }
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(if (due) "К оплате" else "Итого", fontWeight = FontWeight.Bold)
                        // The counter shows the amount left to pay after bonuses, and elsewhere
                        // the full order total.
                        Text(
                            rubles(BigDecimal(if (counter) order.payable else order.total)),
                            color = orange,
                            fontSize = 24.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                    // Simulated payment takes precedence over issuing while the order is unpaid
                    // and a simulator is supplied.
                    if (readyToIssue && !order.paid && simulate != null) {
                        Button(
                            onClick = simulate,
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !busy && paymentReady,
                        ) { Text("Имитировать оплату") }
                    } else if (readyToIssue && (order.paid || manual && !order.paymentPending &&
                            (!counter || order.paymentTiming != "before"))
                    ) {
                        // Reached when the order is paid, or under manual mode when no payment is
                        // pending and payment timing is not "before" at the counter.
                        Button(
                            onClick = issue,
                            modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
                            enabled = !busy && paymentReady,
                        ) { Text("Выдать заказ") }
                    }
                    // Shown when settlement has started but nothing is waiting on the register.
                    if (readyToIssue && !order.paid && order.paymentPending && !order.kassaWaiting) {
                        Text("Расчёт начат · ждём подтверждения", color = boardInProgress)
                    }
                    cashActions()
                }
            }
            BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
                // The side panel takes 34% of the width, clamped to 340–460 dp. At 1000 dp it is
                // 340 dp, at 1200 dp 408 dp, and at 1400 dp it is capped at 460 dp.
                val side = (maxWidth * 0.34f).coerceIn(340.dp, 460.dp)
                // Caps the bottom summary at 52% of the height, so the item list keeps the rest.
                // At 800 dp high the summary gets at most 416 dp.
                val bottom = maxHeight * 0.52f
                // At 820 dp and wider, the totals move into a side panel.
                if (maxWidth >= 820.dp) {
                    // Wide screen: items on the left, totals in a side panel.
                    Row(Modifier.fillMaxSize()) {
                        Box(
                            Modifier.weight(1f).fillMaxHeight().padding(16.dp),
                            contentAlignment = Alignment.TopCenter,
                        ) {
                            // The item panel is capped at 820 dp and centred by the TopCenter box,
                            // so lines do not stretch across very wide screens.
                            Surface(
                                Modifier.widthIn(max = 820.dp).fillMaxWidth(),
                                shape = RoundedCornerShape(16.dp),
                                color = panel,
                            ) {
                                orderItems(Modifier.fillMaxWidth())
                            }
                        }
                        VerticalDivider(color = divider)
                        Surface(Modifier.width(side).fillMaxHeight(), color = raised) {
                            summary()
                        }
                    }
                } else {
                    Column(Modifier.fillMaxSize()) {
                        orderItems(Modifier.weight(1f).fillMaxWidth())
                        HorizontalDivider(color = divider)
                        Surface(Modifier.fillMaxWidth().heightIn(max = bottom), color = raised) {
                            summary()
                        }
                    }
                }
            }
        }
    }
}
