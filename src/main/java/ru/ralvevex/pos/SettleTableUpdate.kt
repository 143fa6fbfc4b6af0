/*
 * Settles a table's bill against a freshly fetched board and returns a new state with a notice if
 * the bill no longer matches. If any order is unpaid, a check is created through a payment mode
 * taken from the site settings, then sent to the Evotor cloud or over LAN. If every order is
 * already paid, the table is closed instead.
 */
package ru.ralvevex.pos

internal class SettleTableUpdate(
    private val bill: TableBill,
    private val method: String,
    private val guest: Int?,
    private val model: AuthModel,
) : (AuthState, PosApi) -> AuthState {
    override fun invoke(state: AuthState, client: PosApi): AuthState {
        val latestBoard = client.board(false)
        if (latestBoard.tableBill(bill.table) != bill) {
            // Keep the opened order only if it is still on the board
            val repairedId = state.detailsId?.takeIf { id -> latestBoard.any { it.id == id } }
            return state.copy(
                orders = latestBoard,
                notice = "Счёт изменился. Проверьте сумму и заказы.",
                detailsId = repairedId,
            )
        }
        if (bill.orders.any { !it.paid }) {
            val site = state.site ?: throw Notice("Обновите настройки кассы.")
            // Checks run in order, so cloud takes precedence over lan and lan over aqsi; a site
            // with both evotorCloud and lanPayment set gives cloud.
            val mode = when {
                site.evotorCloud -> "cloud"
                site.lanPayment -> "lan"
                site.hallAqsi -> "aqsi"
                else -> "manual"
            }
            // Throws when the site's hallRegister flag disagrees with the chosen method. For
            // example, hallRegister true with any method other than register fails.
            if (site.hallRegister != (method == "register")) {
                throw Notice("Проверьте подключение кассы.")
            }
            val selected = bill.forGuest(guest)
            val evotor = if (mode == "lan") EvotorLan(model.application, client) else null
            val connection = evotor?.link()
            if (evotor != null && connection == null) {
                throw Notice("Подключите Эвотор по Wi-Fi.")
            }
            try {
                client.tableBill(selected, guest, mode, method).also { id ->
                    if (mode == "cloud") client.sendToEvotor(id, null)
                    if (evotor != null && connection != null) evotor.send(id, connection)
                }
            } catch (notice: Notice) {
                return state.copy(notice = notice.text, detailsId = null, busy = false)
            }
            return state.copy(
                orders = client.board(false),
                boardMessage = if (site.hallRegister) {
                    "Чек передан на кассу. Дождитесь оплаты."
                } else {
                    "Стол ${bill.table} · оплачено ${rubles(selected.amount)}"
                },
                detailsId = null,
            )
        }
        val closed = client.closeTable(bill.table, method)
        // A closed count that differs from the bill's order count means not every order was
        // closed, so the board is left as it was and the user must refresh.
        if (closed != bill.orders.size) {
            return state.copy(
                notice = "Закрыто заказов: $closed. Обновите список и сверьте расчёт стола.",
                detailsId = null,
                busy = false,
            )
        }
        return state.copy(
            orders = latestBoard.filter { it.table != bill.table },
            boardMessage = "Стол ${bill.table} рассчитан · ${rubles(bill.amount)}",
            detailsId = null,
        )
    }
}
