/*
 * Queues an order for Evotor, then reloads it into the board state, refreshes Evotor data and sets
 * a confirmation message.
 */
package ru.ralvevex.pos

// Id прежней команды передаётся только для синхронизированной команды
// в состоянии "receipt_cleared".
internal class AuthModelSendToEvotor(
    private val order: BoardOrder,
    private val model: AuthModel,
) : Action {
    override fun invoke(current: AuthState, client: PosApi): AuthState {
        val retryOf = current.evotorCommands[order.id]
            ?.takeIf { it.state == "receipt_cleared" && it.synced }?.id
        client.sendToEvotor(order.id, retryOf)
        // The refresh builds on the state that already holds the reloaded order.
        val refreshed = model.updateBoardOrder(current, client.order(order.id))
        return model.refreshEvotor(refreshed, client)
            .copy(boardMessage = "Заказ передан в очередь Эвотора.")
    }
}
