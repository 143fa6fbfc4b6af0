/*
 * Only on counter sites, for orders not ready and not issuedOnly, sends the order id and nullable
 * staff to client.performer and merges the returned order into the board.
 */
package ru.ralvevex.pos

internal class AssignAction(
    private val order: BoardOrder,
    private val model: AuthModel,
    private val staff: Long?,
) : Action {
    override fun invoke(current: AuthState, client: PosApi): AuthState =
        if (current.site?.counter != true || current.issuedOnly || order.ready) current
        else model.updateBoardOrder(current, client.performer(order.id, staff))
}
