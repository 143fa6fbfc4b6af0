/*
 * Callback that writes false into the shared profile flag state on every call.
 */
package ru.ralvevex.pos

import androidx.compose.runtime.MutableState

private class CloseProfileAction(
    private val profile: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        profile.value = false
    }
}
