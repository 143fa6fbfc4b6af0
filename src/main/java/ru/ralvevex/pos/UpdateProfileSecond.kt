/*
 * Text-change callback that stores each new string in the second field's state, replacing the old
 * value.
 */
package ru.ralvevex.pos

import androidx.compose.runtime.MutableState

private class UpdateProfileSecond(
    private val second: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        second.value = it
    }
}
