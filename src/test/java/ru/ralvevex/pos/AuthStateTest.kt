package ru.ralvevex.pos

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The pure rules on AuthState: refund message, site updates, table orders and the send button. */
class AuthStateTest {
    private val waiter = Employee(7, "w", "waiter")
    private val hall = Site("H", counter = false, features = setOf("stations"))
    private val counter = Site("C", counter = true, features = emptySet())

    @Test fun refundMessageFollowsTheOrderUntilDone() {
        val pending = order(3, status = "paid", refundState = "pending")
        val waiting = AuthState(orders = listOf(pending)).updateRefundMessage(pending)
        assertEquals("Касса оформляет возврат." to 3L, waiting.boardMessage to waiting.pendingRefundId)
        // The next board still shows it pending: the message stays.
        assertEquals(waiting.boardMessage, waiting.syncRefundMessage().boardMessage)
        // The status wins over a refund state that still reads pending.
        val done = waiting.copy(orders = listOf(pending.copy(status = "refunded"))).syncRefundMessage()
        assertEquals("Возврат выполнен" to null, done.boardMessage to done.pendingRefundId)
        // An order that left the list clears both.
        val gone = waiting.copy(orders = emptyList()).syncRefundMessage()
        assertNull(gone.boardMessage)
        assertNull(gone.pendingRefundId)
        // Without a pending refund the current message is left alone.
        assertEquals("x", AuthState(boardMessage = "x").syncRefundMessage().boardMessage)
    }

    @Test fun withSiteClosesScreensTheSiteNoLongerAllows() {
        val open = AuthState(
            site = hall, employee = waiter, catalogOpen = true, orderMenu = true, boardOpen = true,
            paymentQueueOpen = true, simulatorOrderId = 5,
        )
        val kept = open.withSite(hall.copy(name = "H2"))
        assertEquals(listOf(true, true, true), listOf(kept.catalogOpen, kept.boardOpen, kept.paymentQueueOpen))
        assertEquals(5L, kept.simulatorOrderId)
        val closed = open.withSite(hall.copy(workplaces = setOf("kitchen", "bar")))
        assertEquals(listOf(false, false, false), listOf(closed.catalogOpen, closed.boardOpen, closed.paymentQueueOpen))
        assertNull(closed.simulatorOrderId)
        // A plain catalog view and a single shift order stay open.
        val plain = open.copy(orderMenu = false, shiftOrderOpen = true).withSite(hall.copy(workplaces = emptySet()))
        assertTrue(plain.catalogOpen && plain.boardOpen)
        // The cook's station closes once the site drops the stations feature.
        val cook = AuthState(site = hall, employee = Employee(8, "c", "cook"), stationOpen = true)
        assertTrue(cook.withSite(hall).stationOpen)
        assertFalse(cook.withSite(hall.copy(features = emptySet())).stationOpen)
    }

    @Test fun atTableAndCanSend() {
        val choices = OrderChoices(listOf("1", "5"), emptyList())
        val session = AuthState(site = hall, employee = waiter, choices = choices)
        assertTrue(session.atTable(OrderDraft("5")))
        assertFalse(session.atTable(OrderDraft("9")))
        assertTrue(session.canSend(OrderDraft("5")))
        assertFalse(session.canSend(OrderDraft("")))
        // Without loaded choices nothing is sent.
        assertFalse(session.copy(choices = null).canSend(OrderDraft("5")))
        // A counter order needs no table and is never at a table.
        val desk = session.copy(site = counter, choices = OrderChoices(emptyList(), emptyList()))
        assertFalse(desk.atTable(OrderDraft()))
        assertTrue(desk.canSend(OrderDraft()))
        // Appending: only the existing order's table and editability count.
        val append = session.copy(appendTo = 4, appendOrder = order(4, table = "1"), choices = null)
        assertTrue(append.atTable(OrderDraft("")))
        assertTrue(append.canSend(OrderDraft("")))
        assertFalse(append.copy(appendOrder = order(4, table = "1", paid = true)).canSend(OrderDraft("")))
        assertFalse(append.copy(appendOrder = null).canSend(OrderDraft("")))
    }
}

internal fun order(
    id: Long,
    status: String = "open",
    table: String = "",
    paid: Boolean = false,
    pending: Boolean = false,
    refundState: String = "",
) = BoardOrder(
    id, id, table, "100.00", status, paid, "", emptyList(), "", "", false, pending, "", false,
    refundState = refundState,
)
