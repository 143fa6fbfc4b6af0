package ru.ralvevex.pos

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

internal class ChoiceMenuSelect(
  private val choose: (Any?) -> Any?,
  private val entry: Any?,
  private val expandedDelegate: MutableState<Boolean>
) : () -> Unit {
    /**
     * Closes the menu first, then hands the picked entry to choose; its result is ignored.
     */
    override fun invoke() {
        var expanded by expandedDelegate
        expanded = false
        choose(entry)
    }
}
