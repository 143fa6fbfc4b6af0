package ru.ralvevex.pos

private class RedeemAction(
    private val model: AuthModel,
    private val order: BoardOrder,
    private val spend: Int,
) : () -> Unit {
    override fun invoke() {
        // Order and spend go to the model unchanged.
        model.redeem(order, spend)
    }
}
