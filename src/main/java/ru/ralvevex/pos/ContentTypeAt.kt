package ru.ralvevex.pos

// Maps a list index to the content type of the item at that index.
internal class ContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * index must lie within the bounds of items, or the lookup throws.
     */
    override operator fun invoke(index: Int) = contentType(items[index])
}
