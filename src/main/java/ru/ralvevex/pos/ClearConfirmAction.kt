/*
 * Callback that resets the held confirmation text to an empty string.
 */
package ru.ralvevex.pos

import androidx.compose.runtime.MutableState

private class ClearConfirmAction(
    private val confirm: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        confirm.value = ""
    }
}
