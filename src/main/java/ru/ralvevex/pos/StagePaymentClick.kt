/*
 * Click handler that sets the shared selected stage to PAYMENT.
 */
package ru.ralvevex.pos

import androidx.compose.runtime.MutableState

class StagePaymentClick(
    private val selected: MutableState<BoardStage?>,
) : () -> Unit {
    override fun invoke() {
        selected.value = BoardStage.PAYMENT
    }
}
