/*
 * Fills the amount field with the limit as text, so a limit of 500 stores "500".
 */
package ru.ralvevex.pos

import androidx.compose.runtime.MutableState

private class MaxAmountAction(
    private val limit: Int,
    private val amount: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        amount.value = limit.toString()
    }
}
