/*
 * Callback that writes true into the shared profile flag; CloseProfileAction writes false.
 */
package ru.ralvevex.pos

import androidx.compose.runtime.MutableState

private class OpenProfileAction(
    private val profile: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        profile.value = true
    }
}
