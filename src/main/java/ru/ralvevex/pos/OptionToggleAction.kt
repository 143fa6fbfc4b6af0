package ru.ralvevex.pos

import androidx.compose.runtime.MutableState

internal class OptionToggleAction(
  private val active: Boolean,
  private val selected: Set<Long>,
  private val option: Option,
  private val group: OptionGroup,
  private val groupIds: Set<Long>,
  private val selection: MutableState<LongArray>
) : () -> Unit {
    /**
     * An active option is always removed, whatever the group's limits. The result is built from a
     * set, so an id is never stored twice.
     */
    override fun invoke() {
        // In a single-choice group the new option replaces the group's other options
        selection.value =
          (if (active) selected - option.id
          else if (group.max == 1) selected - groupIds + option.id
          else selected + option.id).toLongArray()
    }
}
