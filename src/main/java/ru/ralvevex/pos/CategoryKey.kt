/*
 * Maps a category to its id, for use as a stable item key.
 */
package ru.ralvevex.pos

internal object CategoryKey : (Category) -> Long {
    override operator fun invoke(category: Category): Long = category.id
}
