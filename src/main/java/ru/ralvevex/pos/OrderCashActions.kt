/*
 * Decides which one cash-register action an order on the board should offer, and draws the cash
 * controls for that order. The extension function cashAction passes the order through checks on
 * the site, the payment state and the Evotor command, and returns at most one CounterCashAction.
 * OrderCashActions calls it and turns the result into a label and a register call. In issued-only
 * sessions the composable shows refund status and a refund button for paid orders instead. The
 * cancel and refund confirmations are saveable flags kept per order, so both dialogs are drawn
 * after the two branches and outlast recomposition.
 */
package ru.ralvevex.pos

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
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
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

/**
 * Returns null whenever no cash button should appear, and the order of the checks decides which
 * case wins. For example, an order with kassaWaiting set and paymentPending also true gets
 * CONFIRM, because the waiting check runs before the pending check.
 */
fun BoardOrder.cashAction(
    site: Site?,
    command: EvotorCommand?,
): CounterCashAction? {
    // A non-counter site needs a table on the order. With no site there is never an action.
    if (site == null || (!site.counter && table.isBlank())) return null
    // Paid and delivery orders are excluded, as is any status other than open, unpaid or awaiting.
    if (paid || delivery || status !in setOf("open", "unpaid", "awaiting")) return null
    if (kassaWaiting) return CounterCashAction.CONFIRM
    // && binds tighter than ||, so this reads as paymentPending, or pay-after timing on an order
    // that is not ready.
    if (paymentPending || paymentTiming == "after" && !ready) return null
    // Evotor-bound orders never reach SEND. They get a retry only after a cleared receipt that is
    // synced, a first send only when there is no command, and nothing while a command is in any
    // other state.
    if (evotorCloud || evotorRefundedAmount != null || site.evotorCloud) {
        if (command?.state == "receipt_cleared" && command.synced) return CounterCashAction.EVOTOR_RETRY
        if (command == null) return CounterCashAction.EVOTOR_SEND
        return null
    }
    // An awaiting order that passed the earlier check still gets null here. So does a counter site
    // whose kassaPayment is false when hallAqsi is also false.
    return CounterCashAction.SEND
        .takeIf { (site.counter && site.kassaPayment || site.hallAqsi) && status in setOf("open", "unpaid") }
}

/**
 * Draws nothing at all while session.shiftOrderOpen is true, including the dialogs below.
 */
@Composable
fun OrderCashActions(
    order: BoardOrder,
    session: AuthState,
    register: AuthModel,
    enabled: Boolean,
) {
    if (session.shiftOrderOpen) return
    // Bound means the order is tied to Evotor, so refunds and cancellation follow the Evotor path.
    val bound = order.evotorCloud || order.evotorRefundedAmount != null
    val command = session.evotorCommands[order.id]
    // Keyed by order.id, so the dialog flags reset when this composable shows a different order.
    var confirmCancel by rememberSaveable(order.id) { mutableStateOf(false) }
    var confirmRefund by rememberSaveable(order.id) { mutableStateOf(false) }
    var restock by rememberSaveable(order.id) { mutableStateOf(false) }
    // An amount that does not parse, or one that is zero or negative, shows no refunded line. For
    // example, "0.00" gives signum 0 and is skipped.
    val refunded = order.evotorRefundedAmount?.toBigDecimalOrNull()?.takeIf { it.signum() > 0 }
    if (refunded != null) Text("Возвращено ${rubles(refunded)}")
    // Issued-only sessions never see payment actions. Only paid orders get anything past the
    // refunded line.
    if (session.issuedOnly) {
        if (order.status != "paid") {
            return
        }
        if (bound) {
            Text("Оформите возврат на Эвоторе. После подтверждения сумма появится в заказе.")
        } else if (order.refundState == "pending") {
            Text("Возврат на кассе…")
        } else {
            if (order.refundState == "failed") {
                Text(order.refundError.ifBlank { "Возврат не прошёл." }, color = stop)
            }
            // Clears restock before opening, so every refund dialog starts with the checkbox
            // unticked.
            OutlinedButton(
                onClick = {
                    restock = false
                    confirmRefund = true
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 52.dp),
                enabled = enabled,
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = stop),
                border = BorderStroke(1.dp, stop.copy(alpha = 0.42f)),
            ) { Text(if (order.refundState == "failed") "Повторить возврат" else "Вернуть деньги") }
        }
    } else {
        session.site?.takeIf { it.counter }?.let { CounterExtras(order, session, register, enabled) }
        // The comparison with true treats a null site as false. The LAN button appears only on
        // non-counter sites with lanPayment, and only for unpaid orders.
        if (session.site?.takeIf { !it.counter && it.lanPayment }?.let { !order.paid } == true) {
            // The site!! below relies on the check above, which already required a non-null site.
            OutlinedButton(
                onClick = { register.sendLan(order) },
                modifier = Modifier
                    .fillMaxWidth(),
                enabled = enabled && session.lanAddress != null && order.canSendLan(session.site!!),
            ) { Text("Печать + оплата ЭВОТОР") }
            if (session.lanAddress == null) Text("Подключите Эвотор по Wi-Fi", color = muted)
            session.lanNotice?.let { Text(it, color = muted) }
        }
        val action = order.cashAction(session.site, command)
        // Status text appears only for unpaid orders that have a command. A syncError outranks
        // every state.
        if (command != null && !order.paid) {
            val message = when {
                command.syncError.isNotBlank() -> "Нужна сверка: ${command.syncError}"
                command.state == "queued" -> "Заказ в очереди Эвотора"
                command.state == "received" -> "Касса получила заказ"
                command.state == "receipt_opened" -> "Чек открыт. Ожидается оплата на Эвоторе."
                // A cleared receipt reads as final only once synced. Until then it is still being
                // checked.
                command.state == "receipt_cleared" && command.synced -> "Неоплаченный чек удалён."
                command.state == "receipt_cleared" -> "Проверяем удаление чека."
                command.state == "receipt_paid" -> "Касса передала оплату. Проверяем заказ."
                else -> command.message.ifBlank { "Проверьте состояние чека на Эвоторе." }
            }
            Text(message, color = muted)
        }
        action?.let {
            val label = when (it) {
                CounterCashAction.SEND -> "Оплатить"
                CounterCashAction.CONFIRM -> "Проверить оплату"
                CounterCashAction.EVOTOR_SEND -> if (order.evotorReceiptSent) "Проверить отправку" else "Оплатить на Эвоторе"
                CounterCashAction.EVOTOR_RETRY -> "Оплатить заново"
            }
            // One click handler serves both button styles. EVOTOR_SEND and EVOTOR_RETRY both
            // resend through sendToEvotor.
            val click = {
                when (it) {
                    CounterCashAction.SEND -> register.sendToKassa(order)
                    CounterCashAction.CONFIRM -> register.confirmKassa(order)
                    CounterCashAction.EVOTOR_SEND, CounterCashAction.EVOTOR_RETRY ->
                        register.sendToEvotor(order)
                }
            }
            // CONFIRM is drawn as an outlined button with an aQsi waiting note. The other actions
            // use a filled Button.
            if (it == CounterCashAction.CONFIRM) {
                Text("Ожидает оплаты на aQsi", color = muted)
                OutlinedButton(
                    onClick = click,
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 48.dp),
                    enabled = enabled,
                ) { Text(label) }
            } else {
                Button(
                    onClick = click,
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 48.dp),
                    enabled = enabled,
                ) { Text(label) }
            }
        }
        // && binds before ||. Cancel is offered when a kassa-waiting order is unpaid, or when a
        // bound order has no receipt sent and its status is unpaid.
        if (order.kassaWaiting && !order.paid || bound && !order.evotorReceiptSent &&
            order.status == "unpaid"
        ) {
            TextButton({ confirmCancel = true }, enabled = enabled) { Text("Отменить заказ") }
        }
    }
    // Drawn outside both branches so it can open from the cancel button. It is hidden whenever the
    // order is paid.
    if (confirmCancel && !order.paid) {
        AlertDialog(
            onDismissRequest = { confirmCancel = false },
            confirmButton = {
                TextButton(
                    { confirmCancel = false; register.cancelBoardOrder(order) },
                    enabled = enabled,
                ) { Text("Отменить") }
            },
            dismissButton = { TextButton({ confirmCancel = false }) { Text("Нет") } },
            title = { Text("Отменить?") },
            text = { Text(if (order.kassaWaiting) "Заказ будет снят с кассы." else order.title) },
        )
    }
    // Shown only while the order's status is paid, even if confirmRefund was set earlier.
    if (confirmRefund && order.status == "paid") {
        AlertDialog(
            onDismissRequest = { confirmRefund = false },
            confirmButton = {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    OutlinedButton(
                        onClick = { confirmRefund = false },
                        modifier = Modifier
                            .weight(1f)
                            .heightIn(min = 58.dp),
                        shape = RoundedCornerShape(14.dp),
                    ) { Text("Отмена", softWrap = false) }
                    // Sends the restock choice made in the dialog's checkbox together with the
                    // refund request.
                    Button(
                        onClick = {
                            confirmRefund = false
                            register.refundBoardOrder(order, restock)
                        },
                        modifier = Modifier
                            .weight(1.4f)
                            .heightIn(min = 58.dp),
                        enabled = enabled,
                        shape = RoundedCornerShape(14.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = stop,
                            contentColor = ink,
                        ),
                        contentPadding = PaddingValues(8.dp),
                    ) { Text("Вернуть ${rubles(order.payable.toBigDecimal())}") }
                }
            },
            title = { Text("Вернуть деньги?") },
            text = {
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    // The amount shown is payable converted to BigDecimal, the same value as on
                    // the confirm button.
                    Text("${order.title} · ${rubles(order.payable.toBigDecimal())}")
                    // The whole row is toggleable, so tapping the label also flips restock.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 58.dp)
                            .toggleable(
                                value = restock,
                                role = Role.Checkbox,
                                onValueChange = { restock = it },
                            ),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // onCheckedChange is null because the toggleable row above handles the
                        // tap.
                        Checkbox(checked = restock, onCheckedChange = null)
                        Text(
                            "Вернуть продукты на склад",
                            modifier = Modifier.padding(start = 12.dp),
                        )
                    }
                }
            },
        )
    }
}
