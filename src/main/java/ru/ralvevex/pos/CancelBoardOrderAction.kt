/*
 * Cancels the order and merges the returned order; the notice reports success only when the
 * returned status is exactly "cancelled", otherwise it asks to check the order.
 */
package ru.ralvevex.pos

internal class CancelBoardOrderAction(
    private val order: BoardOrder,
    private val model: AuthModel,
) : Action {
    override fun invoke(current: AuthState, client: PosApi): AuthState {
        val changed = client.cancelOrder(order.id)
        val done = changed.status == "cancelled"
        val message = if (done) {
            "${changed.title} отменён"
        } else {
            "Статус изменился. Проверьте заказ."
        }
        return model.updateBoardOrder(current, changed).copy(notice = message)
    }
}
