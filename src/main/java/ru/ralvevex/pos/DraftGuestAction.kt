package ru.ralvevex.pos

internal suspend fun draftGuestAction(state: AuthState, name: String?, client: PosApi, phone: String, birth: String): AuthState {
    // Enrolls only when a name is given, so the lookup below can find the guest.
    if (name != null) client.enroll(phone, name, birth)
    return try {
        // DRAFT_GUEST fills the order-id slot that FindGuestAction fills with a board order id.
        state.copy(missingGuest = null, foundGuest = DRAFT_GUEST to client.lookupGuest(phone))
    } catch (_: GuestMissing) {
        state.copy(missingGuest = DRAFT_GUEST to phone, foundGuest = null)
    }
}
