/*
 * Maps an order to one of four stages, each with a Russian title and foreground and background
 * colours; lanes holds every stage except PAYMENT.
 */
package ru.ralvevex.pos

import androidx.compose.ui.graphics.Color

enum class BoardStage(val title: String, val foreground: Color, val background: Color) {
    NEW("Новые", Orange, Selected),
    COOKING("Собираем", BoardInProgress, BoardInProgressBackground),
    READY("Готовы", Success, SuccessBackground),
    PAYMENT("Ждут оплаты", Stop, StopBackground);

    companion object {
        val lanes = listOf(NEW, COOKING, READY)
        /**
         * Checks in priority order: awaiting payment beats ready, and ready beats any item whose
         * status isn't "new". An order with no items, or with all items "new", stays NEW.
         */
        fun of(order: BoardOrder): BoardStage = when {
            order.awaitsPayment -> PAYMENT
            order.ready -> READY
            order.items.any { it.status != "new" } -> COOKING
            else -> NEW
        }
    }
}
