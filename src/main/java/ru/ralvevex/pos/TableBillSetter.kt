/*
 * Callback that stores each given bill in the shared table bill state.
 */
package ru.ralvevex.pos

import androidx.compose.runtime.MutableState

class TableBillSetter(
    private val bill: MutableState<TableBill?>,
) : (TableBill) -> Unit {
    override fun invoke(next: TableBill) {
        bill.value = next
    }
}
