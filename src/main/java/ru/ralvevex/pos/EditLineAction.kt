/*
 * Invoking forwards the captured item to edit as HallEdit.Line.
 */
package ru.ralvevex.pos

private class EditLineAction(
    private val edit: (HallEdit) -> Unit,
    private val line: BoardItem,
) : () -> Unit {
    override operator fun invoke() {
        edit(HallEdit.Line(line))
    }
}
