/*
 * Removes one item from a board order with the given code. A Notice or IOException is stored in
 * removalError, paired with the item id.
 */
package ru.ralvevex.pos

import java.io.IOException

class AuthRemoveBoardItem(
    private val client: PosApi,
    private val order: BoardOrder,
    private val item: BoardItem,
    private val code: String
) : (AuthState) -> AuthState {

    override fun invoke(state: AuthState): AuthState =
        try {
            val updated = client.removeItem(order.id, item.id, code)
            // A status of cancelled means the whole order is gone, so it leaves the list and its
            // details close. Otherwise the order is swapped in place.
            val cancelled = updated.status == "cancelled"
            val changed = if (cancelled) state.orders?.filter { it.id != updated.id }
                         else state.orders?.map { if (it.id == updated.id) updated else it }
            state.copy(
                orders = changed,
                boardMessage = if (cancelled) "${order.title} отменён" else "Позиция отменена",
                detailsId = if (cancelled) null else state.detailsId,
                removalError = null
            )
        } catch (e: Notice) {
            state.copy(removalError = item.id to e.text)
        } catch (_: IOException) {
            state.copy(removalError = item.id to "Нет ответа. Обновите заказ перед повтором.")
        }
}
