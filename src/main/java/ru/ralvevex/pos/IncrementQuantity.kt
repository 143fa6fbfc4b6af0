/*
 * Raises the shared quantity state by one each time it is invoked.
 */
package ru.ralvevex.pos

import androidx.compose.runtime.MutableIntState

private class IncrementQuantity(
    private val quantity: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        quantity.intValue++
    }
}
