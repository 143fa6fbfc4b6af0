package ru.ralvevex.pos

// One station's view of an order: its label and the order lines for that
// station, keyed by order id and station.
data class Serving(val order: BoardOrder, val station: String, val atRegister: Boolean = false) {
    /**
     * Example: order 42 at station "bar" gives key "42:bar".
     */
    val key = order.id.toString() + ":" + station
    val label = stationLabel(station, atRegister)
    val lines = order.stationItems(station)
}
