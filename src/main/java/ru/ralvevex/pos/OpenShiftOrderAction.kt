/*
 * Fetches one order and shows it alone, opened on the board.
 */
package ru.ralvevex.pos

internal suspend fun openShiftOrderAction(state: AuthState, client: PosApi, id: Long): AuthState = state.copy(shiftOrderOpen = true, orders = listOf(client.order(id)), boardMessage = null, detailsId = id, boardOpen = true)
