/*
 * Click handler that passes the bound order to the simulate callback.
 */
package ru.ralvevex.pos

class CardSimulateClick(
    private val simulate: (BoardOrder) -> Unit,
    private val row: BoardOrder,
) : () -> Unit {
    override fun invoke() {
        simulate(row)
    }
}
