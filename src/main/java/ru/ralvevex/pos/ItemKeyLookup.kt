package ru.ralvevex.pos

// ключ элемента по индексу в списке
class ItemKeyLookup(
    private val key: (BoardOrder) -> Any,
    private val items: List<BoardOrder>,
) : (Int) -> Any {
    /**
     * The index must be below items.size, or get throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
