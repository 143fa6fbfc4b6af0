/*
 * Drives the orders board through Compose UI tests against the VenueServer. Each test signs in,
 * opens the board and acts on the orders the server starts with, numbered №1 to №4: it checks
 * cards, search, stage moves, item removal, payments, refunds and register flows. The helpers
 * card, tapOn and gone build on the JobTest finders. otherTablet and otherOrder act through a
 * second PosApi client, so the board sees changes it did not make itself. Those changes reach the
 * screen through refresh() or by advancing the main clock.
 */
package ru.ralvevex.pos

import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.math.BigDecimal
import java.util.UUID
import org.json.JSONObject
import org.junit.Test
import stubs.VenueServer

/** The orders board, from MainActivity on the replacement server. */
class BoardJobsTest : JobTest() {
    /**
     * A getter, so each use looks the site up again on the server. Tests change its flags, payment
     * timing or evotorOutcome before or during the board flow.
     */
    private val counter get() = VenueServer.site(VenueServer.COUNTER)
    private val search = "Номер заказа, блюдо или исполнитель"

    /**
     * The counter host's board sits behind the counter button, and any other host's behind the
     * open orders button. Waiting for №1 makes sure the list has loaded before a test starts
     * tapping.
     */
    private fun board(host: String = VenueServer.COUNTER, user: String = "admin") {
        signIn(host, user)
        tap(if (host == VenueServer.COUNTER) "Стойка" else "Открытые заказы")
        see("№1")
    }

    /** Waits for the order card (its clickable part) that shows all these texts. */
    private fun card(vararg texts: String) = first(texts.map { hasText(it) }.reduce { a, b -> a and b } and hasClickAction())

    /** Taps [button] on the card of order [label]. */
    private fun tapOn(label: String, button: String) =
        first(hasText(button) and hasClickAction() and hasAnySibling(hasText(label))).performClick()

    /**
     * Passes only when no node has exactly this text. It is used after a search, a tab switch or a
     * cancellation to prove an order left the list.
     */
    private fun gone(text: String) = app.onNodeWithText(text).assertDoesNotExist()

    /** Reads the board again at once, as the 10 s poll would. */
    private fun refresh() = app.onNodeWithContentDescription("Обновить").performClick()

    /** Another tablet, signed in as the waiter, through the app's own client. */
    private fun otherTablet() = PosApi(VenueServer.COUNTER).apply { login("waiter", "waiter123") }

    /** An order of one 300 ml borscht sent by another tablet. */
    private fun otherOrder() = otherTablet().sendOrder(JSONObject("{table:'',comment:'',items:[{variant:11,quantity:1,modifiers:[]}]}")
        .put("tablet_request_id", UUID.randomUUID().toString()), null)

    /**
     * Search matches a dish name and a number prefix. Typing an empty query restores the full list
     * before the tab switch. The last step advances the test clock rather than calling refresh(),
     * so the poll itself has to bring in the order that otherOrder sent.
     */
    @Test fun opensTheBoard() {
        board()
        card("№1", "Новые")
        card("№2", "Собираем")
        card("№3", "Готовы")
        type(search, "паста")
        see("№2"); gone("№1")
        type(search, "3")
        see("№3"); gone("№2")
        type(search, "")
        tap("Выданные")
        card("№4", "ВЫДАН")
        gone("№1")
        tap("Открытые")
        see("№1")
        // Another tablet's order shows at the next poll, 10 s on, highlighted with its quick-open button.
        otherOrder()
        app.mainClock.advanceTimeBy(10_000)
        see("Открыть №5")
        card("№5", "Новые")
    }

    /**
     * On the hall host the board has request, kitchen and closed-bill tabs. Its cards join table
     * and number, and its search finds order №2 by the query 2.
     */
    @Test fun opensTheHallBoard() {
        board(VenueServer.HALL, "waiter")
        see("Заявки · 1")
        tap("Кухня")
        card("Стол 1 · №1", "ПРИГОТОВЛЕНИЕ")
        card("Стол 3 · №3", "ГОТОВО")
        type("Номер, стол или блюдо", "2")
        see("Стол 2 · №2"); gone("Стол 1 · №1")
        tap("Закрытые счета")
        see("Пока нет закрытых заказов")
    }

    @Test fun movesAnOrderThroughItsStages() {
        board()
        tapOn("№1", "\u0412\u0437\u044f\u0442\u044c \u0432 \u0440\u0430\u0431\u043e\u0442\u0443")
        card("№1", "Собираем")
        // Another tablet finished №2 first: the server's stage check refuses the stale move.
        otherTablet().moveOrder(101, "in_progress", "ready")
        tapOn("№2", "Готово")
        see("Статус заказа уже изменился. Обновите доску.")
        // After reloading, №2 sits in the ready lane where the other tablet left it, and №1 can
        // then be finished normally.
        refresh()
        card("№2", "Готовы")
        tapOn("№1", "Готово")
        // The query narrows the list to №1 before checking that it reached the ready lane.
        type(search, "1")
        card("№1", "Готовы")
    }

    /**
     * Opens the item's action menu by its content description and asks to delete it. It stops at
     * the confirmation prompt, so each caller decides whether and how to confirm.
     */
    private fun removeItem(dish: String) {
        app.onNodeWithContentDescription("Действия · $dish").performClick()
        tap("Удалить")
        see("Удалить позицию?")
    }

    /**
     * Removing the first of two items cancels only that item. Removing the last one warns that the
     * whole order goes, and confirming cancels №1 and takes it off the board.
     */
    @Test fun removesItemsUntilTheOrderIsCancelled() {
        board()
        card("№1").performClick()
        see("Заказ №1")
        removeItem("Борщ")
        tap("Удалить")
        see("Позиция отменена")
        removeItem("Капучино")
        see("Последняя позиция. Заказ будет отменён.")
        tap("Удалить")
        see("Заказ №1 отменён")
        gone("№1")
    }

    /**
     * In the hall, deleting an item the kitchen already has asks for a code. A wrong code is
     * refused and the dialog stays open, while the accepted code cancels the item and removes it
     * from the order.
     */
    @Test fun aHallItemInTheKitchenNeedsTheCode() {
        board(VenueServer.HALL, "waiter")
        tap("№1")
        see("Стол 1 · №1")
        removeItem("Паста карбонара")
        type("Код", "1111")
        tap("Удалить")
        see("Неверный код.")
        type("Код", "2468")
        tap("Удалить")
        see("Позиция отменена")
        gone("Паста карбонара")
    }

    @Test fun issuesAndPrepaysByHand() {
        // With these three flags off and payment before cooking, the new order from otherOrder
        // offers marking prepayment by hand.
        counter.flags += listOf("kassa_payment", "evotor_cloud", "tablet_payment_simulator").associateWith { false }
        counter.paymentTiming = "before"
        board()
        otherOrder()
        refresh()
        tapOn("№5", "Отметить предоплату")
        tap("Картой")
        see("Заказ №5 оплачен")
        // The reply is lost: the board re-reads the order instead of letting it be paid twice.
        tapOn("№3", "Выдать")
        // Stopping the server between opening the issue dialog and choosing cash makes the request
        // fail, which the board treats as a possibly lost reply.
        VenueServer.stop()
        tap("Наличными")
        see("Ответ потерян. Проверяем состояние заказа. Не повторяйте расчёт.")
        VenueServer.start()
        // Evicting pooled connections makes the next request open a fresh connection to the
        // restarted server instead of reusing one that died with it.
        http.connectionPool.evictAll()
        refresh()
        // The refresh finds the issue unconfirmed and №3 still open, so issuing it again works and
        // removes it.
        see("Сервер не подтвердил операцию. Сверьте заказ перед повтором.")
        tapOn("№3", "Выдать")
        tap("Наличными")
        see("Заказ №3 выдан")
        gone("№3")
    }

    /**
     * An assigned performer shows on the order and becomes searchable by name on the board.
     * Picking the unassigned entry clears it and brings back the assign button.
     */
    @Test fun assignsAndClearsThePerformer() {
        board()
        card("№1").performClick()
        tap("Назначить")
        tap("Олег Официантов")
        see("Исполнитель · Олег Официантов")
        app.activity.onBackPressedDispatcher.onBackPressed()
        type(search, "олег")
        see("№1"); gone("№2")
        card("№1").performClick()
        tap("Олег Официантов")
        tap("Не назначен")
        see("Назначить")
        gone("Исполнитель · Олег Официантов")
    }

    @Test fun cancelsAndRefunds() {
        counter.flags["evotor_cloud"] = false
        board()
        tap("Оплатить")
        tap("Отменить заказ")
        see("Заказ будет снят с кассы.")
        tap("Отменить")
        see("Заказ №3 отменён")
        gone("№3")
        tap("Выданные")
        tap("Вернуть деньги")
        tap("Вернуть продукты на склад")
        // The label is built with rubles(), so the test matches the app's own currency formatting
        // of 650.00.
        tap("Вернуть ${rubles(BigDecimal("650.00"))}")
        see("Касса оформляет возврат.")
        see("Возврат на кассе…")
        refresh()
        see("Возврат выполнен")
        card("№4", "ВОЗВРАТ")
    }

    /**
     * With the cloud flag off, the counter site pays through the register. The board shows №3
     * waiting, resending syncs one pending order, and checking payment asks for the receipt's
     * method before the order is marked paid.
     */
    @Test fun paysOnTheKassa() {
        counter.flags["evotor_cloud"] = false
        board()
        tap("Оплатить")
        see("Ожидает оплаты на aQsi")
        tap("Повторить отправку на кассу")
        see("Касса синхронизирована. Ждут оплаты: 1.")
        // The register asks which method the receipt used.
        tap("Проверить оплату")
        see("Чек на кассе")
        tap("Картой")
        tap("Провести")
        see("Заказ №3 оплачен")
        see("Оплачено")
    }

    @Test fun sendsTheReceiptToTheEvotorCloud() {
        // counter.evotorOutcome decides how the opened receipt ends, and each refresh moves the
        // command one state on. First the unpaid receipt is cleared, which offers paying again;
        // then, with paid, the retry ends with the order shown as paid.
        counter.evotorOutcome = "cleared"
        board()
        tap("Оплатить на Эвоторе")
        see("Заказ передан в очередь Эвотора.")
        see("Касса получила заказ")
        refresh()
        see("Чек открыт. Ожидается оплата на Эвоторе.")
        refresh()
        see("Неоплаченный чек удалён.")
        counter.evotorOutcome = "paid"
        tap("Оплатить заново")
        see("Касса получила заказ")
        refresh()
        see("Чек открыт. Ожидается оплата на Эвоторе.")
        refresh()
        see("Касса передала оплату. Проверяем заказ.")
        refresh()
        see("Оплачено")
    }
}
