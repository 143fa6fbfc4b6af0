/*
 * Names which editing mode is open: close, transfer, comment, or one item line.
 */
package ru.ralvevex.pos

sealed class HallEdit {
    data object Close : HallEdit()
    data object Transfer : HallEdit()
    data object Comment : HallEdit()

    class Line(val item: BoardItem) : HallEdit()
}
