package ru.ralvevex.pos

private suspend fun draftGuestAction(state: AuthState, name: String?, client: PosApi, phone: String, birth: String): AuthState {
    // Enrolls only when a name is given, so the lookup below can find the guest.
    if (name != null) client.enroll(phone, name, birth)
    return try {
        // -1L fills the order-id slot that FindGuestAction fills with a board order id.
        state.copy(pendingGuest = null, orderGuest = -1L to client.lookupGuest(phone))
    } catch (_: GuestMissing) {
        state.copy(pendingGuest = -1L to phone, orderGuest = null)
    }
}
