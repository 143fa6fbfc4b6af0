/*
 * Renders one order card for a lazy list slot. It takes the order at the slot's index and wraps it
 * in a rounded surface, coloured by whether its id is in fresh. It then hands the order and the
 * other fields on to StationOrderContent.
 */
package ru.ralvevex.pos

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import java.time.Instant

/**
 * The list, fresh ids, now instant and enabled flag are fixed at construction, so newer values
 * reach the card only through a new instance.
 */
internal class StationOrdersItemContent(private val items: List<BoardOrder>, private val fresh: Set<Long>, private val station: String, private val now: Instant, private val enabled: Boolean, private val change: (BoardOrder, BoardItem) -> (Unit), private val ready: (BoardOrder) -> (Unit)) : @Composable
(LazyItemScope, Int) -> (Unit) {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index must lie within items; an index outside it throws from List.get.
        val order = items[index]
        // Freshly arrived orders are highlighted with the success background.
        Surface(
            shape = RoundedCornerShape(10.dp),
            color = if (order.id in fresh) successBackground else raised,
        ) {
            // The change and ready callbacks pass through unchanged.
            StationOrderContent(
                order = order,
                station = station,
                now = now,
                enabled = enabled,
                change = change,
                ready = ready,
            )
        }
    }
}
