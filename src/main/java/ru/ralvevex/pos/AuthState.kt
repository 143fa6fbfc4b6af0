/*
 * Holds the whole screen state of the point-of-sale client as one immutable data class, and every
 * change returns a new copy. The station and orderWorkplace properties turn the employee role and
 * site settings into access flags. withSite uses these flags to close windows the new settings no
 * longer allow. updateRefundMessage and syncRefundMessage keep the board message in step with a
 * pending refund, and atTable and canSend decide whether a draft order can be sent.
 */
package ru.ralvevex.pos

/** Все переключатели окон и данные экранов. */
data class AuthState(
    val host: String = "",
    val site: Site? = null,
    val employee: Employee? = null,
    val binding: Binding? = null,
    val pin: Boolean = false,
    val busy: Boolean = false,
    val notice: String? = null,
    val catalogOpen: Boolean = false,
    val orderMenu: Boolean = false,
    val catalog: Catalog? = null,
    val choices: OrderChoices? = null,
    val pendingOrder: Boolean = false,
    val createdOrder: BoardOrder? = null,
    val hall: List<HallZone> = emptyList(),
    val tables: List<String> = emptyList(),
    val boardOpen: Boolean = false,
    val orders: List<BoardOrder>? = null,
    val boardStaff: List<Performer> = emptyList(),
    val missingGuest: Pair<Long, String>? = null,
    val foundGuest: Pair<Long, BonusGuest>? = null,
    val lanAddress: String? = null,
    val lanTax: String? = null,
    val lanNotice: String? = null,
    val requests: List<BoardOrder>? = null,
    val servingOrders: List<BoardOrder>? = null,
    val issuedOnly: Boolean = false,
    val boardMessage: String? = null,
    val detailsId: Long? = null,
    val pendingRefundId: Long? = null,
    val removalError: Pair<Long, String>? = null,
    val boardFresh: Boolean = false,
    val paymentCheck: PaymentCheck? = null,
    val receiptCheck: Long? = null,
    /** Команды эвотора по id заказа. */
    val evotorCommands: Map<Long, EvotorCommand> = emptyMap(),
    /** Сообщение о работе с чеками эвотора. */
    val evotorNotice: String? = null,
    val workShiftOpen: Boolean = false,
    val workShift: WorkShift? = null,
    val shiftOrderOpen: Boolean = false,
    val simulatorOrderId: Long? = null,
    val simulatorPayment: SimulatorPayment? = null,
    val paymentQueueOpen: Boolean = false,
    val paymentQueue: List<PaymentRequest>? = null,
    /** На какой заказ добавляем блюда. */
    val appendTo: Long? = null,
    val appendOrder: BoardOrder? = null,
    val draftTable: String = "",
    val stationOpen: Boolean = false,
    val stationOrders: List<BoardOrder>? = null,
) {
    /** Станция сотрудника (кухня или бар), если она включена на сайте. */
    val station: String?
        get() = when (employee?.role) {
            "cook" -> "kitchen"
            "bar" -> "bar"
            else -> null
        }
        ?.takeIf { site?.enabled(it) == true }

    // Both conditions must hold, so a null site or employee gives false; for example, a cook on a
    // site with orders enabled also gets false.
    val orderWorkplace: Boolean
        get() = site?.enabled("orders") == true && employee?.role in setOf("admin", "waiter")

    /** Сообщение о возврате по состоянию заказа; пока касса оформляет возврат, запоминаем id заказа. */
    fun updateRefundMessage(order: BoardOrder?): AuthState = when {
        // This is checked before the pending state, so a refunded order shows as done even if
        // refundState still reads "pending". A null order falls to the else branch and clears both
        // fields.
        order?.status == "refunded" -> copy(boardMessage = "Возврат выполнен", pendingRefundId = null)
        // order is non-null here, since a null order has a null refundState, which does not equal
        // "pending".
        order?.refundState == "pending" -> copy(boardMessage = "Касса оформляет возврат.", pendingRefundId = order.id)
        else -> copy(boardMessage = null, pendingRefundId = null)
    }

    // Looks the remembered order up in the current orders list, so call it after orders is
    // refreshed.
    fun syncRefundMessage(): AuthState {
        // With no refund pending, the state comes back unchanged and boardMessage is kept as is.
        val refundId = pendingRefundId ?: return this
        // If orders is null or no longer holds the order, null is passed, which clears the message
        // and the pending id.
        return updateRefundMessage(orders?.firstOrNull { it.id == refundId })
    }

    /** Обновление сайта: окно, недоступное по новым настройкам, должно закрыться. */
    fun withSite(updated: Site): AuthState {
        // The flags below must be read from this copy, because orderWorkplace and station depend
        // on site; the old state would judge by the old settings.
        val updatedState = copy(site = updated)
        return updatedState.copy(
            catalogOpen = catalogOpen && (!orderMenu || updatedState.orderWorkplace),
            boardOpen = boardOpen && (updatedState.orderWorkplace || shiftOrderOpen),
            paymentQueueOpen = paymentQueueOpen && updatedState.orderWorkplace,
            simulatorOrderId = simulatorOrderId.takeIf { updatedState.orderWorkplace },
            stationOpen = stationOpen && updatedState.station != null,
        )
    }

    /** Заказ к столу: стол выбран из зала, а при дополнении у заказа указан стол. */
    fun atTable(draft: OrderDraft): Boolean = !(site?.counter ?: true) && if (appendTo == null) {
        // A null or counter site already gave false above. For a new order, the draft table must
        // be one of the offered tables, and a null choices gives false.
        choices?.tables?.contains(draft.table) == true
    } else {
        // When appending, the draft table is ignored and the target order's own table decides. A
        // null appendOrder counts as blank.
        !appendOrder?.table.isNullOrBlank()
    }

    /** «Отправить» показываем только когда отправка возможна. */
    fun canSend(draft: OrderDraft): Boolean = site != null &&
        if (appendTo != null) appendOrder?.editable == true else (choices != null && (site?.counter == true || atTable(draft)))
}
