/*
 * Records the picked name as the transfer target, replacing any earlier choice.
 */
package ru.ralvevex.pos

import androidx.compose.runtime.MutableState

private class TransferTargetUpdater(
    private val target: MutableState<String?>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        target.value = it
    }
}
