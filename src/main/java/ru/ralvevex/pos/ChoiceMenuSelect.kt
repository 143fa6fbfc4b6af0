/*
 * Handles picking a menu entry: it collapses the menu through the shared expanded state, then
 * hands the entry to choose.
 */
package ru.ralvevex.pos

import androidx.compose.runtime.MutableState

internal class ChoiceMenuSelect(
  private val choose: (Any?) -> Any?,
  private val entry: Any?,
  private val expanded: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        expanded.value = false
        choose(entry)
    }
}
