/*
 * Adapts a per-item content-type function to an index-based one over the option list.
 */
package ru.ralvevex.pos

internal class DishPickerItemsOptionContentType(
  private val contentType: (Any?) -> Any?,
  private val items: List<Option>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
