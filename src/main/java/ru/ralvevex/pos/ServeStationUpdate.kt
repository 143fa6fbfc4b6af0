/*
 * Marks one station's portion of an order as served. It first refetches the order and checks that
 * the table, station readiness and lines still match the portion; on a mismatch it returns a
 * notice and clears busy instead of serving.
 */
package ru.ralvevex.pos

internal class ServeStationUpdate(private val portion: Serving) : (AuthState, PosApi) -> AuthState {
    override fun invoke(state: AuthState, client: PosApi): AuthState {
        val order = client.order(portion.order.id)
        val checked = order.table == portion.order.table &&
            order.readyStations().contains(portion.station) &&
            portion.lines == order.stationItems(portion.station)
        if (!checked) {
            return state.copy(notice = "Заказ изменился. Обновите список подачи.", busy = false)
        }
        val served = client.serve(order.id, portion.station)
        // Only the order with the served id is replaced in each list, and a null list stays null.
        return state.copy(
            orders = state.orders?.map { if (it.id == served.id) served else it },
            servingOrders = state.servingOrders?.map { if (it.id == served.id) served else it },
            boardMessage = "${served.title} · ${portion.label} · подано",
        )
    }
}
