/*
 * Wraps the given method string in HallAction.Close and hands it to save.
 */
package ru.ralvevex.pos

internal class HallEditCloseAction(
    private val save: (HallAction) -> Unit,
) : (String) -> Unit {
    override fun invoke(method: String) {
        save(HallAction.Close(method))
    }
}
