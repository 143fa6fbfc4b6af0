/*
 * Moves an order from expected to next status and swaps the returned order into the list.
 */
package ru.ralvevex.pos

internal suspend fun moveBoardOrderAction(state: AuthState, client: PosApi, order: BoardOrder, expected: String, next: String): AuthState {
    val moved = client.moveOrder(order.id, expected, next)
    return state.copy(orders = state.orders?.map { if (it.id == moved.id) moved else it }, boardMessage = null)
}
