/*
 * Totals a table's unpaid orders and can narrow the bill to one guest's lines for a split
 * precheck.
 */
package ru.ralvevex.pos

import java.math.BigDecimal

/** Неоплаченные заказы стола. Для сплит-пресчёта — только гостя. */
data class TableBill(val table: String, val orders: List<BillOrder>) {
    /**
     * Sums the payable strings of unpaid orders only; with no unpaid orders the total is zero.
     */
    val amount: BigDecimal =
        orders.filter { !it.paid }.fold(BigDecimal.ZERO) { acc, o -> acc + BigDecimal(o.payable) }
    /** Активные гости стола из позиций неоплаченных заказов. */
    val guests: List<Int> =
        orders.filter { !it.paid }.flatMap { it.lines }.map { it.guest ?: 0 }.distinct().sorted()

    /**
     * A null guest returns the bill unchanged, paid orders included; lines without a guest count
     * as guest 0.
     */
    fun forGuest(guest: Int?): TableBill = if (guest == null) this else TableBill(table, orders.filter { !it.paid }.mapNotNull { order ->
        val filtered = order.lines.filter { (it.guest ?: 0) == guest }
        when {
            // Orders with no lines for this guest drop out of the guest's bill.
            filtered.isEmpty() -> null
            // An order wholly for this guest keeps its original payable; a mixed order with lines
            // of 100 for guest 1 and 50 for guest 2 gives guest 2 a payable of "50".
            filtered.size == order.lines.size -> order
            // Суммируем позиции гостя.
            else -> order.copy(
                payable = filtered.fold(BigDecimal.ZERO) { sum, line -> sum + BigDecimal(line.subtotal) }.toPlainString(),
                lines = filtered,
            )
        }
    })
}
