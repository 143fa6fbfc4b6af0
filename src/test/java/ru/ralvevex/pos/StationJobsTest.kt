package ru.ralvevex.pos

import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import stubs.VenueServer

/** The station, the work shift, the payment simulator and its queue; then their rules. */
class StationJobsTest : JobTest() {
    /**
     * Each call builds a new PosApi signed in as the user, with the password set to the user name
     * followed by "123".
     */
    private fun client(host: String, user: String) = PosApi(host).apply { login(user, user + "123") }

    /** Another tablet, signed in as the waiter, sends an order of one borscht. */
    private fun otherOrder(host: String, table: String) = client(host, "waiter")
        .sendOrder(JSONObject().put("tablet_request_id", UUID.randomUUID().toString()).put("table", table).put("comment", "")
            .put("items", JSONArray().put(JSONObject().put("variant", 11).put("quantity", 1).put("modifiers", JSONArray()))), null)

    @Test fun kitchenStation() {
        signIn(VenueServer.HALL, "cook")
        tap("Кухня")
        see("Новые · 1"); see("В работе · 1"); see("Готовы · 0")
        // Undo: the ready borscht of table 1 goes back to work.
        tap("Вернуть")
        // Waits until the undo has taken effect and no "Вернуть" button is left before the next
        // tap.
        app.waitUntil(20_000) { app.onAllNodesWithText("Вернуть").fetchSemanticsNodes().isEmpty() }
        tap("Начать")
        // Starting the one new order turns 1 new and 1 in work into 0 new and 2 in work.
        see("Новые · 0"); see("В работе · 2")
        // Both dishes of table 1 ready (the order moves on), then table 2 ready as a whole.
        tap("Готово"); tap("Готово")
        see("Готовы · 1")
        tap("Готов")
        see("Готовы · 2"); see("В работе · 0")
        // The next poll (every 5 s) brings another tablet's order in, highlighted with its link.
        val order = otherOrder(VenueServer.HALL, "4")
        // mainClock is the Compose test clock, so the 5 s poll runs without a real wait; the order
        // from the other session is then the only new one.
        app.mainClock.advanceTimeBy(5_000)
        see("Новые · 1")
        tap("К заказу №${order.id}")
    }

    @Test fun workShift() {
        signIn(VenueServer.HALL, "waiter")
        tap("Смены")
        see("Смена назначена")
        tap("Открыть смену")
        see("Смена открыта"); see("Открытые заказы к передаче (2)")
        tap("Закрыть смену")
        see("Передача открытых заказов")
        // Meanwhile the waiter's list grows: closing with the dialog's snapshot is refused.
        otherOrder(VenueServer.HALL, "4")
        // With the dialog open, two nodes carry this text; the second one is pressed.
        app.onAllNodesWithText("Закрыть смену")[1].performClick()
        see("Список открытых заказов изменился. Проверьте его перед закрытием.")
        // After the refusal the screen shows the server's current list: three orders against the
        // two the dialog was opened with.
        see("Открытые заказы к передаче (3)")
        tap("Закрыть смену")
        tap("Стол 1 · заказ №1")
        see("Паста карбонара", substring = true)
        // Back from the order returns to the shift.
        app.runOnUiThread { app.activity.onBackPressedDispatcher.onBackPressed() }
        tap("Закрыть смену")
        // This time the dialog was opened after the third order arrived, and the shift closes.
        app.onAllNodesWithText("Закрыть смену")[1].performClick()
        see("Смена закрыта")
    }

    @Test fun paymentSimulator() {
        signIn(VenueServer.COUNTER, "admin")
        tap("Стойка")
        // Order №2 (no payment request) is made ready, then paid in the simulator.
        see("№2")
        // The sibling match picks the "Готово" button on order №2's card out of the buttons on all
        // the cards.
        app.onNode(hasText("Готово") and hasClickAction() and hasAnySibling(hasText("№2"))).performClick()
        val simulate = hasText("Тестовый расчёт") and hasAnySibling(hasText("№2"))
        // The server refuses a test payment for an order that is not ready (see simulatorStates),
        // so the button is waited for after the order is made ready.
        app.waitUntil(20_000) { app.onAllNodes(simulate).fetchSemanticsNodes().isNotEmpty() }
        app.onNode(simulate).performClick()
        see("Имитация кассы")
        tap("Наличные"); tap("Потеря ответа после списания"); tap("ПРОБИТЬ")
        see("Результат расчёта неизвестен. Сначала сверьте попытку.")
        tap("СВЕРИТЬ ОПЛАТУ")
        see("Тестовая оплата подтверждена")
        tap("ВЫДАН")
        app.waitUntil(20_000) { app.onAllNodes(hasText("ОБНОВИТЬ") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        app.onNodeWithContentDescription("Назад").performClick()
        see("Заказ №2 выдан")
    }

    @Test fun paymentQueue() {
        signIn(VenueServer.COUNTER, "admin")
        tap("Профиль"); tap("Кассовое оборудование")
        tap("Назначить главным"); tap("Подтвердить")
        see("Это главный планшет")
        tap("Закрыть")
        tap("Стойка")
        see("№3")
        tap("Очередь оплат")
        see("Новый запрос")
        tap("Заказ №3")
        see("Имитация кассы")
        tap("Отказ"); tap("ПРОБИТЬ")
        see("Тестовый расчёт отклонён. Новый запрос создаётся в браузере.")
        app.onNodeWithContentDescription("Назад").performClick()
        see("Просмотрен")
    }

    @Test fun stationLeavesOtherStationsAndChangedOrdersAlone() = runBlocking {
        val api = client(VenueServer.HALL, "cook")
        val cook = AuthState(VenueServer.HALL, employee = api.employee())
        val lemonade = api.order(101).items.first { it.station == "bar" }
        // The cook changes a bar item of order 101, and the assertion requires its status to stay
        // new.
        changeStationItem(cook, api, lemonade, api.order(101))
        assertEquals("new", api.order(101).items.first { it.id == lemonade.id }.status)
        // "Готов" for the order as shown before its items changed: a notice, nothing marked.
        val shown = api.order(100).let { it.copy(items = it.stationItems("kitchen")) }
        // Changing one of those items first puts shown out of date before readiness is sent.
        changeStationItem(cook, api, shown.items[0], shown)
        val stale = StationReadyUpdate(api, "kitchen", shown)(cook)
        assertEquals("Состав изменился. Проверьте позиции.", stale.notice)
        assertEquals(listOf("in_progress", "in_progress"), api.order(100).stationItems("kitchen").map { it.status })
        // The refusal carries fresh station orders; order 100 taken from them is current, and
        // marking it ready then succeeds with no notice.
        val fresh = stale.stationOrders!!.first { it.id == 100L }.let { it.copy(items = it.stationItems("kitchen")) }
        assertNull(StationReadyUpdate(api, "kitchen", fresh)(cook).notice)
        assertEquals(listOf("ready", "ready"), api.order(100).stationItems("kitchen").map { it.status })
    }

    @Test fun shiftRefusalsBringTheServersShift() = runBlocking {
        val api = client(VenueServer.HALL, "cook")
        val cook = AuthState(VenueServer.HALL, employee = api.employee())
        // No open orders: closing needs no snapshot.
        val closed = changeWorkShift(cook, api, "close", 4, "")
        assertEquals("closed" to null, closed.workShift?.state to closed.notice)
        val again = changeWorkShift(cook, api, "open", 4, "")
        // The refused open still yields a shift, in its closed state, along with the server's
        // message.
        assertEquals("closed", again.workShift?.state)
        assertEquals("Смена уже открыта или закрыта.", again.notice)
    }

    @Test fun simulatorStates() {
        val api = client(VenueServer.COUNTER, "admin")
        val admin = AuthState(VenueServer.COUNTER, employee = api.employee())
        // Each start uses a fresh random key, expects 540.00 payable and pays by card under the
        // given scenario.
        fun start(id: Long, scenario: String) = updateSimulatorState(api, id, JSONObject().put("action", "start")
            .put("key", UUID.randomUUID().toString()).put("expected_payable", "540.00").put("scenario", scenario).put("method", "card"), admin)
        // An order not ready yet is refused with the server's reason.
        val refused = start(101, "success")
        assertEquals("Тестовый расчёт доступен для готового неоплаченного заказа." to null, refused.notice to refused.simulatorPayment)
        // A declined start leaves nothing to reconcile and the order unpaid.
        val declined = start(102, "declined").simulatorPayment!!
        assertEquals(listOf("declined", false, false), listOf(declined.state, declined.canReconcile, declined.order.paid))
        // The same order can be started again under a new key; this time it is paid for 540.00,
        // and the test expects attempt id 2.
        val paid = start(102, "success").simulatorPayment!!
        assertEquals(listOf("paid", "540.00", 2L, true), listOf(paid.state, paid.attemptAmount, paid.attemptId, paid.order.paid))
    }
}
