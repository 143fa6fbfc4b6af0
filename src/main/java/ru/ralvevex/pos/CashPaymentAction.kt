/*
 * Click handler that calls pay with method "cash" and a null guest id.
 */
package ru.ralvevex.pos

private class CashPaymentAction(
    private val pay: (String, Int?) -> Unit
) : () -> Unit {
    override fun invoke() = pay("cash", null)
}
