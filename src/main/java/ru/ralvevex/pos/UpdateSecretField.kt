/*
 * Text-change callback that stores each new string in the secret field's state, replacing the old
 * value.
 */
package ru.ralvevex.pos

import androidx.compose.runtime.MutableState

private class UpdateSecretField(
    private val secret: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        secret.value = it
    }
}
