/*
 * Looks up a guest by phone for one board order, storing the found guest or the missing phone.
 */
package ru.ralvevex.pos

internal class FindGuestAction(
    private val boardOrder: BoardOrder,
    private val phone: String,
) : Action {
    /**
     * State stays unchanged when canUseHallBonus refuses.
     */
    override fun invoke(state: AuthState, client: PosApi): AuthState = if (!canUseHallBonus(boardOrder, state)) {
        state
    } else try {
        state.copy(foundGuest = boardOrder.id to client.lookupGuest(phone), missingGuest = null)
    } catch (_: GuestMissing) {
        state.copy(missingGuest = boardOrder.id to phone, foundGuest = null)
    }
}
