package ru.ralvevex.pos

// Для сайта с hallAqsi вместе с заказом передаются стол и сумма к оплате.
internal class AuthModelSendToKassa(
    private val order: BoardOrder,
    private val model: AuthModel,
) : Action {
    override fun invoke(current: AuthState, client: PosApi): AuthState {
        val updated =
            if (current.site?.hallAqsi == true) {
                client.sendToKassa(order.id, order.table, order.payable)
            } else {
                client.sendToKassa(order.id)
            }
        val refreshed = model.updateBoardOrder(current, updated)
        // boardMessage is cleared so an earlier message does not remain after the send.
        return refreshed.copy(boardMessage = null)
    }
}
