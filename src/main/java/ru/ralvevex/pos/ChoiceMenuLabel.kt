/*
 * Default menu label, which turns any entry into its toString() text, so null gives "null".
 */
package ru.ralvevex.pos

internal object ChoiceMenuLabel : (Any?) -> String {
    override fun invoke(entry: Any?): String = entry.toString()
}
