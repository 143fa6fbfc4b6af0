package ru.ralvevex.pos

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.math.BigDecimal
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

@Composable private fun compactCardBadge(refunded: Boolean, counter: Boolean) { Text(if (refunded) "ВОЗВРАТ" else "ВЫДАН", modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp), color = if (refunded || !counter) paper else success, fontSize = 11.sp, fontWeight = FontWeight.Bold) }

/**
 * Off the counter, only two states are shown: ready or preparing.
 */
@Composable private fun compactCardStage(counter: Boolean, stage: BoardStage, order: BoardOrder) { Text(if (counter) stage.label else if (stage == BoardStage.Ready) "ГОТОВО" else "ПРИГОТОВЛЕНИЕ", modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp), fontSize = 11.sp, fontWeight = FontWeight.Bold) }

/**
 * Unchecked casts: the entry must be keyed by a name-to-options Pair or this throws. Options are
 * appended in brackets only when non-blank, e.g. ("Латте", "большой") gives "Латте (большой)".
 */
private fun compactCardGroupLabel(entry: Any) = ((entry as Map.Entry<*, *>).key as Pair<String, String>).let { key -> "${key.first}${if (key.second.isBlank()) "" else " (${key.second})"}" }

// Draws one order card: a short summary once the order is issued, otherwise the full lane card.
@Composable private fun CompactCard(order: BoardOrder, now: Instant, available: Boolean, counter: Boolean, issued: Boolean, manual: Boolean, paymentReady: Boolean, details: () -> Unit, move: (String, String) -> Unit, issue: () -> Unit, prepay: () -> Unit, highlighted: Boolean, simulate: (() -> Unit)?, cashActions: @Composable () -> Unit) {
    val stage = BoardStage.of(order)
    // Lines with the same name and options merge into one group, and first-seen order is kept.
    val groups = order.items.groupBy { it.name to it.options }
    // Orders without a table show their number, or the id when the number is null.
    val label = if (order.table.isBlank()) "№${order.number ?: order.id}" else order.title
    if (issued) {
        // Remembered per closedAt and shown in the device's time zone. A parse failure gives null,
        // which listOfNotNull then drops from the summary line.
        val closedReadyAt = remember(order.closedAt) { runCatching { OffsetDateTime.parse(order.closedAt).atZoneSameInstant(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("HH:mm")) }.getOrNull() }
        Surface(shape = RoundedCornerShape(10.dp), color = raised) { Column(Modifier.padding(horizontal = 12.dp, vertical = 6.dp)) {
            Column(Modifier.fillMaxWidth().clickable(enabled = available, onClick = details).padding(vertical = 6.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) { Text(label, Modifier.weight(1f), fontSize = 19.sp, fontWeight = FontWeight.Bold); Text(rubles(BigDecimal(order.payable)), fontWeight = FontWeight.Bold) }
                val cancelled = order.status == "refunded"
                val method = when (order.payMethod) { "card" -> "Карта"; "cash" -> "Наличные"; else -> null }
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) { Text(listOfNotNull(closedReadyAt, method).joinToString(" · "), Modifier.weight(1f), color = muted, fontSize = 14.sp); Surface(shape = RoundedCornerShape(8.dp), color = if (cancelled) stopBackground else successBackground) { compactCardBadge(cancelled, counter) } }
                Text(groups.entries.joinToString(", ") { compactCardGroupLabel(it) }, fontSize = 14.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
            cashActions()
        } }
        // Issued orders stop here and never reach the lane card below.
        return
    }
    // Keyed on now, so the age text refreshes on every tick. A created time later than now is
    // clamped to 0. An unparsable time hides the line. Example: 7500 s is 125 min, shown as "2 ч 5
    // мин".
    val minutes = remember(now, order.createdAt) {
        runCatching { OffsetDateTime.parse(order.createdAt).toInstant() }.getOrNull()?.let { created ->
            val value = ((now.epochSecond - created.epochSecond) / 60).coerceAtLeast(0); if (value >= 60) "${value / 60} ч ${value % 60} мин" else "$value мин"
        }
    }
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(10.dp), color = if (highlighted) successBackground else raised) { Column(Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Column(Modifier.fillMaxWidth().clickable(enabled = available, onClickLabel = "Открыть заказ", onClick = details), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Row(Modifier.fillMaxWidth().heightIn(min = 48.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) { Column(Modifier.weight(1f)) { Text(label, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold, maxLines = 1, overflow = TextOverflow.Ellipsis); minutes?.let { Text(it, color = muted, fontSize = 13.sp) } }; Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(3.dp)) { Surface(shape = RoundedCornerShape(6.dp), color = stage.background) { compactCardStage(counter, stage, order) }; Text(rubles(BigDecimal(order.payable)), color = paper, fontSize = 17.sp, fontWeight = FontWeight.Bold) } }
            if (order.comment.isNotBlank()) OrderNote(order.comment)
            // Only the first two groups are listed, each with quantities summed across its lines.
            // With 5 groups, the next line shows "Ещё 3 поз.".
            groups.entries.take(2).forEach { (key, lines) -> Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) { Text(listOf(key.first, key.second).filter { it.isNotBlank() }.joinToString(" · "), Modifier.weight(1f), fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis); Text("× ${lines.sumOf { it.quantity }}", color = muted, fontSize = 14.sp) } }
            if (groups.size > 2) Text("Ещё ${groups.size - 2} поз.", color = muted, fontSize = 12.sp)
        }
        if (counter) {
            if (!order.paid && order.paymentTiming == "after") Text("Оплата после приготовления", color = boardInProgress)
            // Branches are checked in order, so a paid order never shows the pending note or the
            // prepayment button. Prepayment is offered only in manual mode for unpaid non-delivery
            // orders.
            if (order.paid) Text("Оплачено", color = success, fontSize = 13.sp) else if (order.paymentPending && !order.kassaWaiting) Text("Расчёт начат · ждём подтверждения", color = boardInProgress, fontSize = 13.sp) else if (order.status == "unpaid" && !order.delivery && manual) LaneAction("Отметить предоплату", available && paymentReady, onClick = prepay)
            PrepActions(order, available, move)
            // Tests take precedence: an unpaid order with simulate set gets only the test button.
            // Otherwise issuing needs payment, or manual mode with nothing pending and timing
            // other than "before".
            if (order.ready && order.status == "open" && !order.delivery) if (!order.paid && simulate != null) LaneAction("Тестовый расчёт", available && paymentReady, onClick = simulate) else if (order.paid || (manual && !order.paymentPending && order.paymentTiming != "before")) LaneAction("Выдать", available && paymentReady, true, issue)
        }
        cashActions()
    } }
}
