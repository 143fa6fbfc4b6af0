/*
 * Runs a hall action on an order only after re-reading it and confirming nothing relevant changed.
 * If it changed, nothing is sent: state gets HALL_CHANGED and busy is cleared. Otherwise the
 * change is sent, the board and serving orders are reloaded, an accepted request is dropped from
 * requests, and the notice is built from the action.
 */
package ru.ralvevex.pos

import java.math.BigDecimal

internal class ChangeHallAction(
    private val order: BoardOrder,
    private val action: HallAction,
) : Action {
    override fun invoke(state: AuthState, client: PosApi): AuthState {
        val sourceGuest = order.guest
        val current = client.order(order.id)
        // The re-read order is compared with the order this action was built from; a comment
        // difference counts only for Comment actions.
        val sourceChanged = !action.allowed(current, state) ||
            current.table != order.table ||
            current.items != order.items ||
            current.payable != order.payable ||
            current.guest?.phone != sourceGuest?.phone ||
            action is HallAction.Comment && current.comment != order.comment
        if (sourceChanged) {
            return state.copy(notice = HALL_CHANGED, busy = false)
        }
        client.hallChange(order.id, action)
        val board = client.board(false)
        // requests is not reloaded, so an accepted request is removed locally by id.
        val filteredRequests = if (action is HallAction.Accept) {
            state.requests?.filterNot { it.id == order.id }
        } else {
            state.requests
        }
        val servingOrders = client.servingOrders()
        // The open details stay only while their order is still on the board
        val orderVisible = board.any { it.id == state.detailsId }
        return state.copy(
            orders = board,
            requests = filteredRequests,
            servingOrders = servingOrders,
            detailsId = if (orderVisible) state.detailsId else null,
            notice = hallMessage(action, order),
        )
    }

    /**
     * Other action kinds return null, which clears the notice in the copied state.
     */
    private fun hallMessage(done: HallAction, source: BoardOrder): String? = when (done) {
        is HallAction.Accept -> "Заявка №${source.id} принята · Стол ${done.table}"
        is HallAction.Transfer -> "Перенос выполнен · Стол ${done.table}"
        is HallAction.Close -> "Заказ №${source.id} рассчитан · ${rubles(BigDecimal(source.payable))}"
        else -> null
    }
}

internal const val HALL_CHANGED = "Заказ изменился. Обновите и проверьте его."
