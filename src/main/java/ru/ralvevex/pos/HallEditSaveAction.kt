/*
 * Passes the held action to save when invoked; a null action does nothing.
 */
package ru.ralvevex.pos

private class HallEditSaveAction(
    private val action: HallAction?,
    private val save: (HallAction) -> Unit,
) : () -> Unit {
    override fun invoke() {
        action?.let(save)
    }
}
