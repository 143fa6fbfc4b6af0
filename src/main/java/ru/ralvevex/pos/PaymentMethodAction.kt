/*
 * Turns a method name into a pay call, with the guest id that guestState holds at the time of the
 * call.
 */
package ru.ralvevex.pos

import androidx.compose.runtime.MutableState

private class PaymentMethodAction(
    private val pay: (String, Int?) -> Unit,
    private val guestState: MutableState<Int?>
) : (String) -> Unit {
    override fun invoke(method: String) = pay(method, guestState.value)
}
