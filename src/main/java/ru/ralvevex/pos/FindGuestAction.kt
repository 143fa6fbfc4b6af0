package ru.ralvevex.pos

private class FindGuestAction(
    private val boardOrder: BoardOrder,
    private val phone: String,
) : (AuthState, PosApi) -> AuthState {
    /**
     * Returns state unchanged, without a lookup, when hall bonus is unavailable for this order.
     */
    override fun invoke(state: AuthState, client: PosApi): AuthState = if (!canUseHallBonus(boardOrder, state)) {
        state
    } else try {
        state.copy(orderGuest = boardOrder.id to client.lookupGuest(phone), pendingGuest = null)
    } catch (_: GuestMissing) {
        state.copy(pendingGuest = boardOrder.id to phone, orderGuest = null)
    }
}
