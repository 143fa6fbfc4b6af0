/*
 * Callback that writes false into the setup flag state when invoked.
 */
package ru.ralvevex.pos

import androidx.compose.runtime.MutableState

private class CloseSetupAction(
    private val setup: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        setup.value = false
    }
}
