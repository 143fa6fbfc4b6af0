/*
 * Sends the current confirmation text to update, then clears it, so the field is empty after each
 * submit.
 */
package ru.ralvevex.pos

import androidx.compose.runtime.MutableState

private class UpdateConfirmAction(
    private val model: AuthModel,
    private val confirm: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        model.update(confirm.value)
        confirm.value = ""
    }
}
