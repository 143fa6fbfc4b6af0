/*
 * Labels a table as busy when any order holds that name; with null orders, every table reads as
 * free.
 */
package ru.ralvevex.pos

internal class TableLabel(private val state: AuthState) : (String) -> String {
    override fun invoke(name: String): String {
        val free = state.orders.orEmpty().all { it.table != name }

        return if (free) "Стол $name" else "$name · занят"
    }
}
