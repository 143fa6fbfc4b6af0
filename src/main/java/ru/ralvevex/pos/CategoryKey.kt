package ru.ralvevex.pos

/**
 * Lazy list key by id, so ids must be unique within one list.
 */
internal object CategoryKey : (Category) -> Long {
    override operator fun invoke(p1: Category): Long = p1.id
}
