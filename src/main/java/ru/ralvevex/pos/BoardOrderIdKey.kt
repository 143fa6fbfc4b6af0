package ru.ralvevex.pos

// ключ элемента сетки — id заказа
object BoardOrderIdKey : (BoardOrder) -> Any {
    /**
     * Grid keys must be unique, so two shown orders sharing an id make Compose throw.
     */
    override fun invoke(card: BoardOrder): Any = card.id
}
