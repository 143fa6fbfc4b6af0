/*
 * Click handler that pays with method "register", reading the current guest id from guestState on
 * each click.
 */
package ru.ralvevex.pos

import androidx.compose.runtime.MutableState

private class RegisterPaymentAction(
    private val pay: (String, Int?) -> Unit,
    private val guestState: MutableState<Int?>
) : () -> Unit {
    override fun invoke() = pay("register", guestState.value)
}
