/*
 * Adapts a per-item content-type function to an index-based one over the variant list.
 */
package ru.ralvevex.pos

internal class DishPickerItemsVariantContentType(
  private val contentType: (Any?) -> Any?,
  private val items: List<Variant>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
