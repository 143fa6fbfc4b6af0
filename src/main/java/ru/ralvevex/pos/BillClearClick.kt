/*
 * Click handler that clears the shared table bill state to null.
 */
package ru.ralvevex.pos

import androidx.compose.runtime.MutableState

class BillClearClick(
    private val bill: MutableState<TableBill?>,
) : () -> Unit {
    override fun invoke() {
        bill.value = null
    }
}
