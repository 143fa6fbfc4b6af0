/*
 * Returns null for any item, so no item gets a content type.
 */
package ru.ralvevex.pos

internal object NoContentType : (Any?) -> Nothing? {
    override operator fun invoke(item: Any?) = null
}
