/*
 * Keeps only the digits from typed text, capped at nine, so "12a34" stores "1234".
 */
package ru.ralvevex.pos

import androidx.compose.runtime.MutableState

private class AmountInputHandler(private val amount: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) {
        amount.value = value.filter(Char::isDigit).take(9)
    }
}
