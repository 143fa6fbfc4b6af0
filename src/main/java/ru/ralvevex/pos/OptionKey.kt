/*
 * Builds the list key for an option, so id 5 gives "option-5".
 */
package ru.ralvevex.pos

internal object OptionKey : (Option) -> String {
    override fun invoke(option: Option): String = "option-${option.id}"
}
