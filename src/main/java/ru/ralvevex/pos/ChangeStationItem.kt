package ru.ralvevex.pos

/**
 * Re-reads the site and stops if its station differs from the item's, then toggles the item: new
 * or ready go to in_progress, anything else to ready.
 */
internal suspend fun changeStationItem(current: AuthState, client: PosApi, item: BoardItem, order: BoardOrder): AuthState {
    val refreshed = current.withSite(client.site())
    if (refreshed.station != item.station) return refreshed
    val next = if (item.status == "new" || item.status == "ready") "in_progress" else "ready"
    client.changeStationItem(order.id, item.id, next)
    return refreshed.copy(stationOrders = client.stationOrders(item.station))
}
