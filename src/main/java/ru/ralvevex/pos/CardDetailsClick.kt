/*
 * Click handler that passes the bound order's id to the details callback.
 */
package ru.ralvevex.pos

class CardDetailsClick(
    private val showDetails: (Long) -> Unit,
    private val row: BoardOrder,
) : () -> Unit {
    override fun invoke() {
        showDetails(row.id)
    }
}
