/*
 * Click handler that forwards straight to the model's dismissReceiptCheck.
 */
package ru.ralvevex.pos

class DismissReceiptCheck(
    private val model: AuthModel,
) : () -> Unit {
    override fun invoke() = model.dismissReceiptCheck()
}
