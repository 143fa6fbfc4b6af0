/*
 * Submits the guest, which may be null, and the spend to the model, then runs close once
 * submitOrder returns.
 */
package ru.ralvevex.pos

internal class SubmitSpendAction(
    private val model: AuthModel,
    private val guest: BonusGuest?,
    private val spend: Int,
    private val close: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        model.submitOrder(guest, spend)
        close()
    }
}
