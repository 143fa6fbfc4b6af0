/*
 * Writes the chosen guest number straight into the shared guest state.
 */
package ru.ralvevex.pos

import androidx.compose.runtime.MutableIntState

private class GuestSetter(
    private val guest: MutableIntState,
) : (Int) -> Unit {
    override fun invoke(value: Int) {
        guest.intValue = value
    }
}
