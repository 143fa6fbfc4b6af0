package ru.ralvevex.pos

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the board's jobs rest on: lanes and stages, search, cash actions, arrivals. */
class BoardRulesTest {
    private fun item(status: String, name: String = "Борщ") = BoardItem(name, "", status, 1, null, "100.00", 1, "kitchen")
    private fun with(vararg statuses: String) = order(1).copy(items = statuses.map { item(it) })

    @Test fun lanesFollowTheItemsAndPayment() {
        val cases = mapOf(
            with() to BoardStage.NEW,
            with("new", "new") to BoardStage.NEW,
            // One item past "new" is enough to be cooking.
            with("new", "ready") to BoardStage.COOKING,
            with("ready", "ready") to BoardStage.READY,
            // Unpaid outranks ready.
            with("ready").copy(status = "unpaid") to BoardStage.PAYMENT,
            // At the kassa: waiting for payment only when paid before and not yet ready.
            with("new").copy(status = "awaiting", kassaWaiting = true, paymentTiming = "before") to BoardStage.PAYMENT,
            with("ready").copy(status = "awaiting", kassaWaiting = true, paymentTiming = "before") to BoardStage.READY,
            with("new").copy(status = "awaiting", kassaWaiting = true, paymentTiming = "after") to BoardStage.NEW,
        )
        cases.forEach { (order, stage) ->
            assertEquals(order.toString(), stage, BoardStage.of(order))
            assertEquals(stage.title, order.stage)
        }
        assertEquals(listOf(BoardStage.NEW, BoardStage.COOKING, BoardStage.READY), BoardStage.lanes)
    }

    @Test fun searchMatchesNumberTableDishOrPerformer() {
        val counter = order(120).copy(number = 12, performer = "Олег", items = listOf(item("new", "Капучино")))
        val hall = order(57, table = "9").copy(number = 3)
        // A counter order is found by its daily number, by prefix; "#" and "№" are dropped.
        listOf("", " ", "12", "1", " #12 ", "№ 12", "капуч", "ОЛЕГ", "Заказ №12").forEach { assertTrue(it, counter.matchesBoardQuery(it)) }
        listOf("120", "2", "Борщ", "Ирина").forEach { assertFalse(it, counter.matchesBoardQuery(it)) }
        // A table order by its id (prefix) or its table (exact), never by its number.
        listOf("57", "5", "9", "Стол 9").forEach { assertTrue(it, hall.matchesBoardQuery(it)) }
        listOf("3", "7").forEach { assertFalse(it, hall.matchesBoardQuery(it)) }
    }

    @Test fun cashActionsByRegister() {
        val kassa = Site("C", counter = true, features = emptySet(), register = true, kassaPayment = true)
        val cloud = kassa.copy(kassaPayment = false, evotorCloud = true)
        val ready = with("ready").copy(paymentTiming = "after")
        assertEquals(CounterCashAction.SEND, ready.cashAction(kassa, null))
        // Paid after cooking: nothing to pay before the order is ready.
        assertNull(with("new").copy(paymentTiming = "after").cashAction(kassa, null))
        assertEquals(CounterCashAction.CONFIRM, with("new").copy(status = "awaiting", kassaWaiting = true, paymentPending = true).cashAction(kassa, null))
        listOf(ready.copy(paymentPending = true), ready.copy(paid = true)).forEach { assertNull(it.cashAction(kassa, null)) }
        assertNull(ready.cashAction(kassa.copy(kassaPayment = false), null))
        // Evotor cloud: send once, resend only after a synced cleared receipt, nothing in between.
        fun command(state: String, synced: Boolean) = EvotorCommand("c", state, synced, "", "")
        assertEquals(CounterCashAction.EVOTOR_SEND, ready.cashAction(cloud, null))
        assertEquals(CounterCashAction.EVOTOR_RETRY, ready.cashAction(cloud, command("receipt_cleared", true)))
        listOf("receipt_cleared", "receipt_opened").forEach { assertNull(ready.cashAction(cloud, command(it, false))) }
        // A hall order needs a table.
        assertNull(ready.cashAction(kassa.copy(counter = false), null))
    }

    @Test fun onlyOrdersAfterTheFirstListAreNew() {
        assertEquals(emptySet<Long>(), newOrderIds(null, setOf(1, 2)))
        assertEquals(setOf(3L), newOrderIds(setOf(1, 2), setOf(2, 3)))
    }
}
