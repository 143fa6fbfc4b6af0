/*
 * Refunds a board order, with or without restocking, then updates that order in the state and sets
 * the refund message from the server's result.
 */
package ru.ralvevex.pos

class AuthRefundBoardOrder(
    private val order: BoardOrder,
    private val restock: Boolean,
    private val model: AuthModel
) : Action {
    override fun invoke(state: AuthState, client: PosApi): AuthState {

        val updated =
            client.refundOrder(
                order.id,
                restock
            )

        return model
            .updateBoardOrder(state, updated)
            .updateRefundMessage(updated)
    }
}
