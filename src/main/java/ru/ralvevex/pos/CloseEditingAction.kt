/*
 * Pairs the order with HallEdit.Close and stores the pair in the shared editing state each time it
 * is invoked.
 */
package ru.ralvevex.pos

import androidx.compose.runtime.MutableState

private class CloseEditingAction(
    private val details: BoardOrder,
    private val editingState: MutableState<Pair<BoardOrder, HallEdit>?>
) : Function0<Unit> {
    override fun invoke() {
        editingState.value = details to HallEdit.Close
    }
}
