/*
 * Adds or removes one item's id in the shared selection set when its checked flag changes;
 * repeating the same add or remove leaves the set unchanged.
 */
package ru.ralvevex.pos

import androidx.compose.runtime.MutableState

private class HallEditSelectionToggle(
    private val row: BoardItem,
    private val selected: MutableState<Set<Long>>,
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        selected.value =
            if (checked) selected.value + row.id else selected.value - row.id
    }
}
