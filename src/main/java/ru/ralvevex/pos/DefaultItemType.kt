package ru.ralvevex.pos

// тип содержимого по умолчанию: у всех элементов он один (null)
object DefaultItemType : (Any?) -> Any? {
    /**
     * The argument is ignored, so every card shares one content type.
     */
    override fun invoke(item: Any?): Any? = null
}
