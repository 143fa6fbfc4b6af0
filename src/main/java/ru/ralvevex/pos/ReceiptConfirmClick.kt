/*
 * Click handler that passes the bound receipt order and the selected method to the model's
 * confirmKassa.
 */
package ru.ralvevex.pos

import androidx.compose.runtime.MutableState

// подтверждает чек, только если способ оплаты выбран
class ReceiptConfirmClick(
    private val method: MutableState<String?>,
    private val register: AuthModel,
    private val receiptCheck: BoardOrder,
) : () -> Unit {
    override fun invoke() {
        // The method is read at click time, so a later selection still applies.
        method.value?.let { register.confirmKassa(receiptCheck, it) }
    }
}
