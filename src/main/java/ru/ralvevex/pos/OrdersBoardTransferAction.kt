/*
 * Returns a handler that puts the row into editing as a Transfer.
 */
package ru.ralvevex.pos

import androidx.compose.runtime.MutableState

private fun transferAction(row: BoardOrder, editingState: MutableState<Pair<BoardOrder, HallEdit>?>): () -> Unit = { editingState.value = row to HallEdit.Transfer }
