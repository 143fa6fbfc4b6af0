/*
 * Turns a per-item key function into an index-based one over the variant list.
 */
package ru.ralvevex.pos

internal class DishPickerItemsVariantKeyOf(
  private val key: (Any?) -> Any,
  private val items: List<Variant>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
