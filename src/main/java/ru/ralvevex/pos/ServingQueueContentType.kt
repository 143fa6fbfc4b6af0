/*
 * Adapts a content-type function that takes an item into an index-based one, by looking up each
 * index in items.
 */
package ru.ralvevex.pos

private class ServingQueueContentType(
    private val contentType: (Any) -> Any,
    private val items: List<Serving>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = contentType(items[index])
}
