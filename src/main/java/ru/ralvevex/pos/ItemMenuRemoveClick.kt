/*
 * Click handler that clears expanded to close the menu, then calls remove.
 */
package ru.ralvevex.pos

import androidx.compose.runtime.MutableState

private class ItemMenuRemoveClick(
    private val remove: () -> Unit,
    private val expanded: MutableState<Boolean>,
) : () -> Unit {
    override operator fun invoke() {
        expanded.value = false
        remove()
    }
}
