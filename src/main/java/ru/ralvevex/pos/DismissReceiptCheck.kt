package ru.ralvevex.pos

class DismissReceiptCheck(
    private val receiver: AuthModel,
) : () -> Unit {
    /**
     * Calls the model on every click, since no state is kept here.
     */
    override fun invoke() = receiver.dismissReceiptCheck()
}
