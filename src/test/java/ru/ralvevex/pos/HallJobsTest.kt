/*
 * Walks the hall tablet through requests, serving, the hall map, order edits and table bills,
 * signed in as the waiter on the VenueServer hall site. openHall signs in, opens the open orders
 * board and picks a tab by a substring of its label, because labels carry live counts. Some tests
 * first change the site on the server (workplaces, service mode, flags) and then refresh. They
 * wait on AuthModel's state until the app has taken the change in before tapping what depends on
 * it.
 */
package ru.ralvevex.pos

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToneGenerator
import stubs.VenueServer

class HallJobsTest : JobTest() {
    private fun openHall(view: String) {
        signIn(VenueServer.HALL, "waiter")
        tap("Открытые заказы")
        tap(view, substring = true)
    }

    /**
     * Returns from an opened order to the list it came from. The back press runs on the UI thread.
     */
    private fun back() = app.runOnUiThread { app.activity.onBackPressedDispatcher.onBackPressed() }

    /**
     * Accepting the only request places it on table 4, after which the tables tab lists it by
     * number.
     */
    @Test fun acceptsARequestOntoATable() {
        openHall("Заявки · 1")
        tap("Принять заявку")
        tap("Стол 4")
        tap("Назначить стол 4")
        see("Заявка №103 принята · Стол 4")
        tap("Столы")
        see("№4", substring = true)
    }

    @Test fun servesReadyDishesAndMarksReadyAtTheRegister() {
        // With only orders and kitchen as workplaces the site has no bar, so the drinks station is
        // labelled and served from the register.
        VenueServer.site(VenueServer.HALL).workplaces = mutableListOf("orders", "kitchen")
        openHall("Столы")
        tap("№2")
        tap("Готово")
        see("Подал · Касса · напитки")
        back()
        tap("Выдача · 2")
        tap("Подал · Касса · напитки")
        see("Стол 2 · №2 · Касса · напитки · подано")
        // Serving one of the two ready entries drops the serving count from 2 to 1.
        see("Выдача · 1")
        // The dish made ready rang the alert, once.
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size)
    }

    /**
     * After the request lands on occupied table 1, tapping a map table opens its single order,
     * lists several orders, or starts a new order for an empty table.
     */
    @Test fun tapsTablesOnTheHallMap() {
        openHall("Заявки · 1")
        tap("Принять заявку")
        tap("1 · занят")
        tap("Назначить стол 1")
        tap("Схема зала")
        // One order: it opens.
        tap("2")
        see("Стол 2 · №2")
        back()
        // Several orders: the table list.
        tap("1")
        see("2 авто · 1150 ₽")
        // An empty table: a new order for it.
        tap("Схема зала")
        tap("VIP")
        see("Стол VIP")
    }

    @Test fun showsTheHallOnceTheSiteLeavesCounterMode() {
        val site = VenueServer.site(VenueServer.HALL)
        site.serviceMode = "counter"
        signIn(VenueServer.HALL, "waiter")
        tap("Стойка")
        see("Стол 1", substring = true)
        site.serviceMode = "hall"
        app.onNodeWithContentDescription("Обновить").performClick()
        // The sync that first sees the hall site brings the hall with it, not only the next one.
        val session = ViewModelProvider(app.activity)[AuthModel::class.java].state
        // waitForIdle lets pending UI work run on each check. The loop ends once the site in
        // AuthModel's state is no longer counter, and the assertion after it requires the hall to
        // have arrived in that same sync.
        app.waitUntil(20_000) { app.waitForIdle(); session.value.site?.counter == false }
        assertTrue(session.value.hall.isNotEmpty())
        tap("Схема зала")
        tap("VIP")
        see("Стол VIP")
    }

    /**
     * Edits order №2 in turn: its comment, a second borscht that raises the total to 1050 ₽, and a
     * guest number. It then moves the lemonade to table 1 and the whole order to table 6, and
     * finally pays order №104 of table 5 in cash.
     */
    @Test fun editsAnOrder() {
        openHall("Столы")
        tap("№2")
        tap("Скидка · Чаевые")
        type("Без лука", "Без лука и соли")
        tap("Сохранить")
        see("Без лука и соли")
        tap("Борщ")
        tap("+")
        tap("Сохранить")
        see("1050 ₽")
        tap("Борщ")
        tap("Добавить гостя · 5")
        tap("Сохранить")
        see("Гость 5 · Изменить")
        tap("Гости")
        tap("2 × Лимонад")
        tap("1 · занят")
        tap("Перенести позиции · 1")
        see("Перенос выполнен · Стол 1")
        tap("Гости")
        tap("Стол 6")
        tap("Перенести заказ")
        see("Перенос выполнен · Стол 6")
        back()
        tap("Столы")
        tap("№5")
        tap("Только №104 · 240 ₽")
        tap("Наличными")
        see("Заказ №104 рассчитан · 240 ₽")
    }

    /**
     * Pays guest 1 of table 1 and the shared lines of table 2. It then links a guest by phone and
     * spends 50 bonus points on the next table's bill.
     */
    @Test fun paysATableBill() {
        openHall("Столы")
        tap("По гостям или весь стол · 880 ₽")
        tap("Гость 1 · 280 ₽")
        tap("Наличными")
        see("Стол 1 · оплачено 280 ₽")
        tap("По гостям или весь стол · 940 ₽")
        tap("Общие позиции · 240 ₽")
        tap("Картой")
        see("Стол 2 · оплачено 240 ₽")
        tap("По гостям или весь стол · 700 ₽")
        tap("Бонусы гостя")
        type("Телефон гостя", "9990000001")
        tap("Найти гостя")
        tap("Привязать к заказу")
        type("Списать бонусы", "50")
        tap("Списать 50 б.")
        tap("Готово")
        // The bill opened before the bonus no longer holds.
        tap("Закрыть")
        // A table whose orders are all paid is closed.
        tap("Рассчитать стол · 0 ₽")
        // A table whose total is 0 ₽ settles without choosing a payment method.
        tap("Стол оплачен")
        see("Стол 3 рассчитан · 0 ₽")
        // Turning on register payment and waiting until AuthModel is no longer busy makes the
        // whole-table option send the receipt to the register instead of settling on the tablet.
        VenueServer.site(VenueServer.HALL).flags["kassa_payment"] = true
        app.onNodeWithContentDescription("Обновить").performClick()
        app.waitUntil(20_000) { !ViewModelProvider(app.activity)[AuthModel::class.java].state.value.busy }
        tap("По гостям или весь стол · 650 ₽")
        tap("Весь стол · на кассу · 650 ₽")
        see("Чек передан на кассу. Дождитесь оплаты.")
    }
}
