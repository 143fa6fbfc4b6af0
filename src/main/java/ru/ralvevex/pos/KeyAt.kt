package ru.ralvevex.pos

// Maps a list index to the key of the item at that index.
internal class KeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * index must lie within the bounds of items, or the lookup throws.
     */
    override operator fun invoke(index: Int) = key(items[index])
}
