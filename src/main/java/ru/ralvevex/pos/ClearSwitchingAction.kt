/*
 * Callback that sets the shared switching flag back to false.
 */
package ru.ralvevex.pos

import androidx.compose.runtime.MutableState

private class ClearSwitchingAction(private val switching: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        switching.value = false
    }
}
