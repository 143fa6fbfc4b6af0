/*
 * Text-change callback that stores each new string in the first field's state, replacing the old
 * value.
 */
package ru.ralvevex.pos

import androidx.compose.runtime.MutableState

private class UpdateProfileFirst(
    private val first: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        first.value = it
    }
}
