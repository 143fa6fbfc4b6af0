/*
 * Records a payment for one board order through the client and passes the rebuilt state to the
 * model's payment outcome. An IOException instead leaves a pending PaymentCheck.
 */
package ru.ralvevex.pos

import java.io.IOException

class AuthRecordBoardPayment(
    private val client: PosApi,
    private val order: BoardOrder,
    private val method: String,
    private val prepay: Boolean,
    private val model: AuthModel
) : (AuthState) -> AuthState {
    override fun invoke(state: AuthState): AuthState =
        try {
            val updated = client.recordPayment(order, method, prepay)
            // A prepayment swaps in the server copy of the order by id and keeps detailsId.
            // Otherwise the paid order leaves the list and detailsId is cleared.
            model.paymentOutcome(
                state.copy(
                    orders = if (prepay) state.orders?.map { if (it.id == updated.id) updated else it } else state.orders?.filter { it.id != updated.id },
                    detailsId = if (prepay) state.detailsId else null
                ),
                updated,
                prepay
            )
        } catch (_: IOException) {
            state.copy(
                busy = false,
                notice = "Ответ потерян. Проверяем состояние заказа. Не повторяйте расчёт.",
                boardMessage = null,
                paymentCheck = PaymentCheck(order.id, prepay)
            )
        }
}
