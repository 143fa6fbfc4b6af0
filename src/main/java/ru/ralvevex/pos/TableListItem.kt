/*
 * Renders one cell of a lazy grid of tables: the index picks a table name from items, and that
 * table's orders are looked up in the orders map. A table with no orders becomes a clickable card
 * that passes its name to create. Otherwise the card lists every order, and tapping a row passes
 * that order's id to details. The header adds up ready stations across the table's orders to tint
 * the card and fill a badge. It also sums the parseable order totals, in kopecks, for the
 * subtitle.
 */
package ru.ralvevex.pos

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.math.BigDecimal

/**
 * Holds the grid's data and callbacks; invoke is called once per grid item and reads only these
 * constructor values, so a new instance is needed for the card to see new data.
 */
internal class TableListItem(
    private val items: List<String>,
    private val orders: Map<String, List<BoardOrder>>,
    private val create: (String) -> Unit,
    private val enabled: Boolean,
    private val details: (Long) -> Unit,
    private val simulator: Boolean,
    private val canPay: Boolean,
    private val settle: (TableBill) -> Unit
) {

    @Composable
    fun invoke(scope: LazyGridItemScope, index: Int) {
        val table: String = items[index]
        // A table missing from the map is handled like one with an empty list, so both get the
        // empty card.
        val orders: List<BoardOrder> = this.orders[table].orEmpty()

        // A table without orders is a tappable card that opens a new order for it.
        if (orders.isEmpty()) {
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 100.dp),
                onClick = remember(create, table) { { create(table) } },
                enabled = enabled,
                shape = RoundedCornerShape(12.dp),
                color = panel,
                border = BorderStroke(1.dp, divider)
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(16.dp),
                    verticalArrangement = Arrangement.Center
                ) {
                    Text(
                        text = table,
                        style = MaterialTheme.typography.titleMedium,
                        color = textHigh,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    Spacer(modifier = Modifier.height(6.dp))
                    Text(
                        text = "пусто",
                        style = MaterialTheme.typography.bodySmall,
                        color = textMuted
                    )
                }
            }
            // Returning here ends the composable, so the order card below is never drawn for an
            // empty table.
            return
        }

        // This counts stations, not orders: two orders with 2 and 1 ready stations give 3.
        val readyStationCount: Int = orders.sumOf { order -> order.readyStations().size }
        Surface(
            shape = RoundedCornerShape(14.dp),
            color = if (readyStationCount > 0) successBackground else raised,
            border = BorderStroke(
                1.dp,
                if (readyStationCount > 0) success.copy(alpha = 0.46f) else orange.copy(alpha = 0.45f)
            )
        ) {
            Column {
                Row(
                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            text = table,
                            style = MaterialTheme.typography.titleMedium,
                            color = textHigh,
                            fontWeight = FontWeight.Bold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                        Text(
                            text = "${orders.size} авто · ${(orders.mapNotNull { order -> order.totalAmount }.sum() / 100.0).money()}",
                            style = MaterialTheme.typography.labelSmall,
                            color = textMuted,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                    if (readyStationCount > 0) {
                        Box(
                            modifier = Modifier
                                .clip(CircleShape)
                                .background(success.copy(alpha = 0.18f))
                                .padding(horizontal = 7.dp, vertical = 2.dp)
                        ) {
                            Text(
                                text = if (readyStationCount >= 100) "+99" else readyStationCount.toString(),
                                style = MaterialTheme.typography.labelSmall,
                                color = successLine,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                }
                HorizontalDivider(color = divider.copy(alpha = 0.55f))
                // rowIndex is used only to place dividers between rows, so no divider follows the
                // last order.
                orders.forEachIndexed { rowIndex, order ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { details(order.id) }
                            .padding(horizontal = 10.dp, vertical = 7.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text(
                                text = "№${order.number ?: order.id}",
                                style = MaterialTheme.typography.labelSmall,
                                color = textHigh,
                                fontWeight = FontWeight.SemiBold,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                            Text(
                                text = order.hallStatus(),
                                style = MaterialTheme.typography.labelSmall,
                                color = BoardStage.of(order).foreground,
                                fontWeight = FontWeight.Bold
                            )
                        }
                        // The row shows payable, while the header subtitle sums total, so a row
                        // amount and the header amount can differ.
                        Text(
                            text = rubles(BigDecimal(order.payable)),
                            style = MaterialTheme.typography.labelSmall,
                            color = textHigh,
                            fontWeight = FontWeight.Bold
                        )
                    }
                    if (rowIndex < orders.lastIndex) {
                        HorizontalDivider(color = divider.copy(alpha = 0.42f))
                    }
                }
            }
        }
    }
}

// An order's total in kopecks; null when the total does not parse.
private val BoardOrder.totalAmount: Long? get() = total.toBigDecimalOrNull()?.movePointRight(2)?.toLong()

/**
 * Kotlin's Double.toBigDecimal goes through the double's string form, so 200.0 reaches rubles as
 * the decimal 200.0 rather than as an exact binary expansion.
 */
private fun Double.money(): String = rubles(toBigDecimal())
