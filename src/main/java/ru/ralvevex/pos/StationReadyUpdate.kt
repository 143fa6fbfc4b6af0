/*
 * Marks an order ready at a station only if the site still assigns this station and the order's
 * current items there equal the ones shown. Otherwise it returns the refreshed state, with a
 * notice and new station orders when the items changed.
 */
package ru.ralvevex.pos

internal class StationReadyUpdate(
    private val client: PosApi,
    private val station: String,
    private val order: BoardOrder,
) {
    operator fun invoke(state: AuthState): AuthState {
        val current = state.withSite(client.site())
        if (current.station != station) {
            return current
        }
        val orders = client.stationOrders(station)
        val fresh = orders.firstOrNull { it.id == order.id }?.stationItems(station)
        // If the order is no longer listed, fresh is null, which also counts as changed.
        if (fresh != order.items) {
            return current.copy(
                notice = "Состав изменился. Проверьте позиции.",
                stationOrders = orders,
            )
        }
        client.stationReady(order.id, station)
        return current.copy(stationOrders = client.stationOrders(station))
    }
}
