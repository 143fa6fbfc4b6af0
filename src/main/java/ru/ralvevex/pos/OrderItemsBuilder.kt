/*
 * Fills a lazy list with one order's contents: a header with the add button, an optional note,
 * then one row per dish. Dishes come from the guest groups in the map's sorted key order, and the
 * group keys themselves are never shown. Each row shows the name, options, status, quantity and
 * subtotal, and may add a register-side ready button and an item menu. The rows never change the
 * order directly. They call the supplied callbacks or write the chosen item's id into removalId.
 */
package ru.ralvevex.pos

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.math.BigDecimal
import java.util.SortedMap

/**
 * The flags decide which controls appear. editable shows the add button and item menus. counter
 * hides station names and the ready button, and issued or preview also hide the ready button.
 */
class OrderItemsBuilder(
    private val order: BoardOrder,
    private val guests: SortedMap<Int?, List<BoardItem>>,
    private val editable: Boolean,
    private val busy: Boolean,
    private val add: () -> Unit,
    private val counter: Boolean,
    private val issued: Boolean,
    private val preview: Boolean,
    private val site: Site?,
    private val readyAtRegister: (BoardItem) -> Unit,
    private val paymentReady: Boolean,
    private val removalId: MutableState<Long?>
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) = lazyColumn.run {
            item { OrderHeaderItem(editable, busy, add) }
            if (order.comment.isNotBlank()) item { OrderNote(order.comment) }
            // Item ids serve as lazy keys across all groups, so an id repeated in two guests'
            // lists makes Compose reject the list.
            guests.forEach { (_, list) ->
                items(list, key = { it.id }) { item ->
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .heightIn(min = 72.dp)
                            .padding(vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        Column(Modifier.weight(1f)) {
                            Text(
                                item.name,
                                fontSize = 18.sp,
                                fontWeight = FontWeight.SemiBold
                            )
                            if (item.options.isNotBlank()) Text(
                                item.options,
                                color = muted,
                                fontSize = 13.sp
                            )
                            // Only "ready" and "in_progress" get labels of their own; any other
                            // status, including an unknown one, reads as new.
                            val status = when (item.status) {
                                "ready" -> "Готово"
                                "in_progress" -> "Готовится"
                                else -> "Новая"
                            }
                            // At a counter only the status shows. Elsewhere the station label
                            // comes first, flagged when the site has that station switched off,
                            // then " · " and the status. A null site never counts a station as
                            // switched off, because the null-safe call yields null rather than
                            // false.
                            Text(
                                if (counter) {
                                    status
                                } else (stationLabel(
                                    item.station,
                                    site?.enabled(item.station) == false
                                ) + " · " + status),
                                color = if (item.status == "ready") success else muted,
                                fontSize = 13.sp
                            )
                        }
                        Text("× ${item.quantity}", color = muted)
                        Text(
                            rubles(BigDecimal(item.subtotal)),
                            Modifier.widthIn(min = 70.dp),
                            textAlign = TextAlign.End
                        )
                        // Items of stations switched off at this site are marked ready from the register
                        if (
                            !counter && !issued && !preview &&
                            site?.enabled(item.station) == false && item.status != "ready"
                        ) {
                            // Remembering the lambda keyed on the callback and the item keeps one
                            // onClick per row until either changes, instead of a new one on every
                            // recomposition.
                            val onClick = remember(readyAtRegister, item) {
                                { readyAtRegister(item) }
                            }
                            // Stays disabled while busy or until paymentReady is true.
                            Button(
                                onClick = onClick,
                                enabled = !busy && paymentReady
                            ) { Text("Готово") }
                        }
                        if (editable) {
                            // Choosing removal only records the item's id in removalId; this
                            // builder removes nothing itself.
                            val onRemove = remember(removalId, item) {
                                { removalId.value = item.id }
                            }
                            ItemMenu(item, busy, onRemove)
                        }
                    }
                    HorizontalDivider(color = divider)
                }
            }
        }
}

// Heads the list with the button that adds dishes, while the order can still change.
@Composable
internal fun OrderHeaderItem(editable: Boolean, busy: Boolean, add: () -> Unit) {
    // When the order is not editable, the header item still exists in the list but draws nothing.
    if (editable) {
        OutlinedButton(add, Modifier.fillMaxWidth().heightIn(min = 52.dp), enabled = !busy) { Text("Добавить позиции") }
    }
}
