/*
 * Turns a per-item key function into an index-based lookup over items.
 */
package ru.ralvevex.pos

private class ItemKeyAt(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
