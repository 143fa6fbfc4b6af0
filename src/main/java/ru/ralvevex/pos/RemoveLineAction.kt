/*
 * Invoking passes the captured line's id to the remove callback.
 */
package ru.ralvevex.pos

private class RemoveLineAction(
    private val remove: (Long) -> Unit,
    private val line: BoardItem,
) : () -> Unit {
    override operator fun invoke() {
        remove(line.id)
    }
}
