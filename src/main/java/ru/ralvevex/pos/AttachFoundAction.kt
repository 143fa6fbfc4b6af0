package ru.ralvevex.pos

private class AttachFoundAction(
    private val model: AuthModel,
    private val order: BoardOrder,
    private val found: BonusGuest,
) : () -> Unit {
    override fun invoke() {
        // Attaches by the found guest's phone.
        model.attachGuest(order, found.phone)
    }
}
