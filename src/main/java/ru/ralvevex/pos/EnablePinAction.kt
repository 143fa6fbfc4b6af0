/*
 * Submits the first entered value to enablePin, then writes false to the setup flag, in that
 * order.
 */
package ru.ralvevex.pos

import androidx.compose.runtime.MutableState

private class EnablePinAction(
    private val model: AuthModel,
    private val first: MutableState<String>,
    private val setup: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        model.enablePin(first.value)
        setup.value = false
    }
}
