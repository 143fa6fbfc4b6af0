package ru.ralvevex.pos

internal class ConfirmKassaAction(
    private val method: String?,
    private val boardOrder: BoardOrder,
    private val model: AuthModel,
) : Action {
    // With a payment method given, only the order awaiting receipt confirmation may be paid.
    override fun invoke(state: AuthState, client: PosApi): AuthState = if (method != null && state.receiptCheck != boardOrder.id) state else try {
        val paid = client.confirmKassaPayment(boardOrder.id, method)
        model.updateBoardOrder(state, paid).copy(
            boardMessage = "${paid.title} оплачен",
        )
    } catch (_: ReceiptConfirmationRequired) {
        // Marks this order as awaiting receipt confirmation, so a later call with a payment method
        // passes the guard above.
        state.copy(receiptCheck = boardOrder.id)
    }
}
