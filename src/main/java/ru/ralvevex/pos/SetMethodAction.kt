/*
 * Writes its fixed value into the shared method state each time it runs.
 */
package ru.ralvevex.pos

import androidx.compose.runtime.MutableState

private class SetMethodAction(
    private val value: String,
    private val methodState: MutableState<String>
) : Function0<Unit> {
    override fun invoke() {
        methodState.value = value
    }
}
