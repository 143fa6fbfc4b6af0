/*
 * Key function that yields null for any item it is given.
 */
package ru.ralvevex.pos

internal object DishPickerItemsOptionKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
