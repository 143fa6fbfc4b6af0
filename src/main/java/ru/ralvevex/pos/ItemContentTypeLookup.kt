package ru.ralvevex.pos

// тип содержимого элемента по индексу в списке
class ItemContentTypeLookup(
    private val contentType: (BoardOrder) -> Any?,
    private val items: List<BoardOrder>,
) : (Int) -> Any? {
    /**
     * The same index rule applies: items must be the list whose size the grid uses as count.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
