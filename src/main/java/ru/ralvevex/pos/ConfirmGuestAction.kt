package ru.ralvevex.pos

internal class ConfirmGuestAction(
    private val order: BoardOrder?,
    private val model: AuthModel,
    private val phone: String?,
    private val hall: Boolean,
) : () -> Unit {
    override fun invoke() {
        // No order: start a new guest; hall orders only look the guest up; otherwise attach to the order
        when {
            // checkNotNull throws IllegalStateException on a null phone in every branch, so
            // callers must supply one.
            order == null -> model.draftGuest(checkNotNull(phone))
            hall -> model.findGuest(order, checkNotNull(phone))
            else -> model.attachGuest(order, checkNotNull(phone))
        }
    }
}
