/*
 * Draws one tab per entry in stages. Clicking a tab writes its index into the shared selected
 * state, and that same state decides which tab shows as selected.
 */
package ru.ralvevex.pos

import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState

/**
 * stationOrders is keyed by stage index. A stage with no entry shows a count of 0 through orEmpty,
 * so index 2 with no list reads "name · 0".
 */
internal class StationScreenTabs(private val selected: MutableIntState, private val stationOrders: Map<Int, List<BoardOrder>>) : @Composable
() -> (Unit) {
    @Composable
    override fun invoke() {
            // One tab per stage, labelled with the number of orders in it.
            stages.forEachIndexed { index, name ->
                Tab(
                    selected = selected.intValue == index,
                    onClick = { selected.intValue = index },
                    text = { Text("$name · ${stationOrders[index].orEmpty().size}") },
                )
            }
    }
}
