/*
 * Returns a handler that stores the given bill into billState.
 */
package ru.ralvevex.pos

import androidx.compose.runtime.MutableState

private fun openBillAction(currentBill: TableBill, billState: MutableState<TableBill>): () -> Unit = { billState.value = currentBill }
