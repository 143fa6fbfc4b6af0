/*
 * Adapts a per-order content-type function to the index-based form a lazy list takes, looking each
 * index up in items.
 */
package ru.ralvevex.pos

internal class StationOrdersContentType(private val contentType: (BoardOrder) -> Any?, private val items: List<BoardOrder>) : (Int) -> (Any?) {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
