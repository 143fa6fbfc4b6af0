package ru.ralvevex.pos

/**
 * Narrows the order list to this single order and opens its menu.
 */
private suspend fun openShiftOrderAction(state: AuthState, client: PosApi, id: Long): AuthState = state.copy(openShift = true, orders = listOf(client.order(id)), showGuests = false, status = null, shiftOrderId = id, tokenHallMenu = null, editing = false, menu = true)
