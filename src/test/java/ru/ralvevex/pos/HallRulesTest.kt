package ru.ralvevex.pos

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.AndroidKeyStoreProvider
import stubs.VenueServer

/** The rules the hall's jobs rest on: bill lines and amounts by guest, the serving queue, table transfer. */
@RunWith(RobolectricTestRunner::class)
class HallRulesTest {
    private fun line(id: Long, guest: Int?, subtotal: String, station: String = "kitchen", status: String = "new") =
        BoardItem("Блюдо", "", status, 1, guest, subtotal, id, station)
    private fun at(table: String, id: Long, vararg lines: BoardItem) = order(id, table = table).copy(items = lines.toList())

    @Test fun billLinesAndAmountsByGuest() {
        val shared = at("5", 2, line(12, 1, "300.00"), line(11, null, "100.00")).copy(total = "400.00", payable = "350.00", spent = "50.00")
        val second = at("5", 1, line(13, 2, "200.00")).copy(payable = "200.00")
        val paid = at("5", 3, line(14, 3, "90.00")).copy(paid = true)
        val bill = checkNotNull(listOf(shared, at("6", 4), second, paid).tableBill("5"))
        // Orders and lines by id, stations cleared; a paid order adds nothing, bonus counts.
        assertEquals(listOf(1L, 2L, 3L), bill.orders.map { it.id })
        assertEquals(listOf(11L, 12L), bill.orders[1].lines.map { it.id })
        assertTrue(bill.orders.flatMap { it.lines }.all { it.station == "" })
        assertEquals("550.00", bill.amount.toPlainString())
        // Guests of unpaid orders only, "0" for the shared lines.
        assertEquals(listOf(0, 1, 2), bill.guests)
        assertSame(bill, bill.forGuest(null))
        // A share of an order is its lines' sum; an order wholly the guest's keeps its payable.
        assertEquals("100.00" to listOf(11L), bill.forGuest(0).let { it.amount.toPlainString() to it.orders.single().lines.map { l -> l.id } })
        assertEquals("300.00", bill.forGuest(1).amount.toPlainString())
        assertEquals(listOf(bill.orders[0]), bill.forGuest(2).orders)
        assertEquals(emptyList<BillOrder>(), bill.forGuest(3).orders)
        // No bill for a blank or empty table, or while any order of it is being paid.
        assertNull(listOf(at("", 4)).tableBill(""))
        assertNull(listOf(shared).tableBill("7"))
        listOf(shared.copy(paymentPending = true), shared.copy(kassaWaiting = true), shared.copy(evotorReceiptSent = true),
            shared.copy(status = "awaiting")).forEach { assertNull(listOf(it, second).tableBill("5")) }
    }

    @Test fun servingQueue() {
        val both = at("2", 7, line(1, null, "1", "kitchen", "ready"), line(2, null, "1", "bar", "ready"))
            .copy(foodStatus = "ready", drinksStatus = "ready", hasDrinks = true)
        assertEquals(listOf("kitchen", "bar"), both.readyStations())
        assertEquals(listOf("bar"), both.copy(foodServed = true).readyStations())
        // The bar needs drinks and an item of its own; a closed order serves nothing.
        assertEquals(listOf("kitchen"), both.copy(hasDrinks = false).readyStations())
        assertEquals(listOf("kitchen"), both.copy(items = both.items.take(1)).readyStations())
        assertEquals(emptyList<String>(), both.copy(status = "cancelled").readyStations())
        // A station the site switched off is served from the register.
        val noBar = Site("H", counter = false, features = setOf("stations"), workplaces = setOf("orders", "kitchen"))
        assertEquals(listOf("7:kitchen" to "Кухня", "7:bar" to "Касса · напитки"), listOf(both).servings(noBar).map { it.key to it.label })
        assertEquals("Бар", listOf(both).servings().last().label)
        assertEquals(listOf("К подаче", "Подано", "Готовится", "Новый"), listOf(
            both, both.copy(foodServed = true, drinksServed = true, foodStatus = "", drinksStatus = ""),
            both.copy(foodStatus = "in_progress", drinksStatus = ""), at("2", 8, line(3, null, "1")),
        ).map { it.hallStatus() })
    }

    @Test fun tableTransfer() {
        val state = AuthState(tables = listOf("1", "2", "5"))
        val order = at("1", 9, line(1, null, "300.00"), line(2, null, "200.00")).copy(total = "500.00", spent = "250.00")
        assertTrue(HallAction.Transfer("2", emptySet()).allowed(order, state))
        // Another known table, items of this order, and what stays keeps one rouble above the bonus.
        listOf(HallAction.Transfer("1", emptySet()), HallAction.Transfer("7", emptySet()), HallAction.Transfer("2", setOf(3)),
            HallAction.Transfer("2", setOf(1))).forEach { assertFalse(it.table + it.items, it.allowed(order, state)) }
        assertTrue(HallAction.Transfer("2", setOf(2)).allowed(order, state))
        assertFalse(HallAction.Transfer("2", emptySet()).allowed(order.copy(paymentPending = true), state))
        assertEquals("move" to "move_items", HallAction.Transfer("2", emptySet()).route to HallAction.Transfer("2", setOf(2)).route)
        assertEquals("{\"table\":\"2\",\"item_ids\":[2]}", HallAction.Transfer("2", setOf(2)).body().toString())
        // A request is accepted onto a known table only.
        assertTrue(HallAction.Accept("5").allowed(order(3, status = "requested"), state))
        assertFalse(HallAction.Accept("7").allowed(order(3, status = "requested"), state))
    }

    @Test fun staleHallChangesAreRefused() {
        AndroidKeyStoreProvider.install()
        VenueServer.start().reset()
        http.connectionPool.evictAll()
        val api = PosApi(VenueServer.HALL).apply { login("waiter", "waiter123") }
        val state = AuthState(site = api.site(), tables = api.tables(), orders = api.board(false), servingOrders = api.servingOrders())
        val shown = state.orders!!.first { it.id == 100L }
        val serving = state.servingOrders!!.servings().single()
        val bill = checkNotNull(state.orders.tableBill("1"))
        // Another tablet changes order 100; each action shown before it is refused and sends nothing.
        api.hallChange(100, HallAction.Guest(5002, 3))
        api.changeStationItem(100, 5001, "in_progress")
        assertEquals(HALL_CHANGED, ChangeHallAction(shown, HallAction.Transfer("5", setOf(5000))).invoke(state, api).notice)
        assertEquals("Заказ изменился. Обновите список подачи.", ServeStationUpdate(serving)(state, api).notice)
        val settled = SettleTableUpdate(bill, "cash", 1, AuthModel(ApplicationProvider.getApplicationContext()))(state, api)
        assertEquals("Счёт изменился. Проверьте сумму и заказы.", settled.notice)
        assertEquals("1" to 3, api.order(100).let { it.table to it.items.size })
    }
}
