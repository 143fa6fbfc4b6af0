/*
 * Maps a list index to the key of the order at that index, for lazy list item keys.
 */
package ru.ralvevex.pos

internal class StationOrdersKey(private val key: (BoardOrder) -> Any, private val items: List<BoardOrder>) : (Int) -> (Any) {
    override fun invoke(index: Int): Any = key(items[index])
}
