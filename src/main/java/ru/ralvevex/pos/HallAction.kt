/*
 * Describes hall edits as a route name plus JSON body and runs them against the client. hallAction
 * clears the board message before running an action, and turns an IOException into the lost-answer
 * notice with busy reset. body() builds the request payload, and allowed() decides from the order
 * and state whether an edit may be offered.
 */
package ru.ralvevex.pos

import java.io.IOException
import java.math.BigDecimal
import java.math.RoundingMode
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun hallAction(state: AuthState, action: (AuthState, PosApi) -> AuthState, client: PosApi): AuthState {
    return try {
        action(state.copy(boardMessage = null), client)
    } catch (_: IOException) {
        // The request may have reached the server, so a blind retry is discouraged.
        state.copy(notice = ANSWER_LOST, boardMessage = null, busy = false)
    }
}

sealed class HallAction(val route: String) {
  class Quantity(val item: Long, val value: Int) : HallAction("item_qty")
  class Guest(val item: Long, val number: Int?) : HallAction("item_guest")
  class Comment(val text: String) : HallAction("comment")
  /**
   * An empty item set moves the whole order; otherwise only the listed items move.
   */
  class Transfer(val table: String, val items: Set<Long>) : HallAction(if (items.isEmpty()) "move" else "move_items")
  class Accept(val table: String) : HallAction("confirm")
  class Close(val method: String) : HallAction("close")

  fun body(): JSONObject =
    when (this) {
      is Quantity -> JSONObject().put("item_id", item).put("quantity", value)
      is Guest -> JSONObject().put("item_id", item).put("guest", number ?: JSONObject.NULL)
      is Comment -> JSONObject().put("comment", text.trim())
      is Transfer -> JSONObject()
        .put("table", table)
        .also { if (items.isNotEmpty()) it.put("item_ids", JSONArray(items.toList())) }
      is Accept -> JSONObject().put("table", table)
      is Close -> JSONObject().put("pay_method", method)
    }

  fun allowed(order: BoardOrder, state: AuthState): Boolean {
    // Accept needs only a requested order and a known target table; hallOpen is not checked for
    // it.
    if (this is Accept) return order.status == "requested" && state.tables.contains(table)
    if (!order.hallOpen) return false
    // Once something has been paid, the new total must stay at least 1 above the paid amount
    fun canReduce(total: BigDecimal): Boolean {
      val paid = BigDecimal(order.spent)
      return paid.signum() == 0 || total.subtract(paid) >= BigDecimal.ONE
    }
    return when (this) {
      is Quantity -> {
        // The price change is the subtotal scaled by the quantity change: a subtotal of 300 for 3
        // items, set to 1, gives 300*(1-3)/3 = -200, so a total of 1000 becomes 800.
        value > 0 && order.items.any {
          it.id == item && (it.status == "new" || state.employee?.role == "admin") &&
            canReduce(BigDecimal(order.total) + BigDecimal(it.subtotal)
              .multiply(BigDecimal.valueOf((value - it.quantity).toLong()))
              .divide(BigDecimal.valueOf(it.quantity.toLong()), 2, RoundingMode.HALF_UP))
        }
      }
      is Guest -> (number == null || number > 0) && order.items.any { it.id == item }
      is Comment -> text.length <= 300
      is Transfer -> table != order.table && state.tables.contains(table) && (
        items.isEmpty() ||
          (order.items.map { it.id }.containsAll(items) &&
            canReduce(order.items.filterNot { items.contains(it.id) }
              .fold(BigDecimal.ZERO) { sum, item -> sum + BigDecimal(item.subtotal) }))
        )
      is Close -> !order.delivery && method in setOf("cash", "card") &&
        state.site?.paymentSimulator != true
      is Accept -> false
    }
  }
}
