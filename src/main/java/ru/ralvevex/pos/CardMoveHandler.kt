/*
 * Binds one order to the move callback, so callers pass only the from and to values.
 */
package ru.ralvevex.pos

class CardMoveHandler(
    private val move: (BoardOrder, String, String) -> Unit,
    private val row: BoardOrder,
) : (String, String) -> Unit {
    override fun invoke(from: String, to: String) {
        move(row, from, to)
    }
}
