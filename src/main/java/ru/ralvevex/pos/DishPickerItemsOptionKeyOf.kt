/*
 * Turns a per-item key function into an index-based one over the option list.
 */
package ru.ralvevex.pos

internal class DishPickerItemsOptionKeyOf(
  private val key: (Any?) -> Any,
  private val items: List<Option>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
