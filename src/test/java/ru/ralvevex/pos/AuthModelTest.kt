/*
 * Tests AuthModel against the Robolectric application context, checking the preference keys it
 * writes and the states it returns. Keys begin with the host and the employee id, so this
 * session's keys start with "h:7". The saved request body sits under "h:7", and each draft sits
 * under a key naming its table, order or the counter. Network paths go through a PosApi whose host
 * never resolves, so lost replies are exercised without a server. Within a test, a second
 * AuthModel built on the same context reads what the first one saved.
 */
package ru.ralvevex.pos

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import java.math.BigDecimal
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking
import kotlin.coroutines.EmptyCoroutineContext
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The model's local rules: draft keys and restore, the saved request, payment outcomes. */
@RunWith(RobolectricTestRunner::class)
class AuthModelTest {
    /**
     * Robolectric supplies this Application, so AuthModel can open its preferences without a
     * device.
     */
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val waiter = Employee(7, "w", "waiter")
    private val hall = Site("H", counter = false, features = emptySet())
    private val session = AuthState(host = "h", site = hall, employee = waiter)
    private val small = Variant(1, "0.5 л", BigDecimal("200.00"), false)
    /**
     * The product offers only the small variant, priced 200.00.
     */
    private val product = Product(5, 3, "Борщ", "", null, null, true, listOf(small), emptyList())

    @Test fun draftsAreKeptPerOrderTableOrCounterAndRestored() {
        val model = AuthModel(app)
        val table = model.draftFor(session.copy(draftTable = "5"))
        // assertSame shows that draftFor hands back the same draft object for the same table
        // rather than building a new one.
        assertSame(table, model.draftFor(session.copy(draftTable = "5")))
        table.add(product, small, emptySet(), atTable = false)
        // appendTo = 42 moves the key from the table to the order, even though draftTable is still
        // "5".
        model.draftFor(session.copy(draftTable = "5", appendTo = 42)).add(product, small, emptySet(), atTable = false)
        assertTrue(model.prefs.contains("h:7:draft:table:5"))
        assertTrue(model.prefs.contains("h:7:draft:order:42"))
        assertFalse(model.prefs.contains("h:7:draft:counter"))
        // Nothing was added without a table or an order, so no counter key exists and that draft
        // is empty.
        assertTrue(model.draftFor(session).lines.isEmpty())
        // Another model (a restarted app) restores the saved lines.
        val restored = AuthModel(app).draftFor(session.copy(draftTable = "5"))
        // One add of the variant gives one line of quantity 1, and the restored total matches the
        // first draft's.
        assertEquals(listOf(1), restored.lines.map { it.quantity })
        assertEquals(table.total, restored.total)
    }

    @Test fun aSavedRequestReopensTheMenuInPendingMode() {
        val model = AuthModel(app)
        model.state.value = session
        // A saved body under "h:7" with a table makes openCatalog reopen that request as pending.
        model.prefs.edit().putString("h:7", JSONObject().put("table", "5").put("items", "[]").toString()).commit()
        model.openCatalog(true)
        val pending = model.ui.value
        assertTrue(pending.catalogOpen && pending.orderMenu && pending.pendingOrder)
        assertEquals("5" to null, pending.draftTable to pending.appendTo)
        // An addition keeps its order as the target and takes no table.
        model.prefs.edit().putString("h:7", JSONObject().put("append_order_id", 42).toString()).commit()
        model.state.value = session
        // The tapped table "1" is dropped because the saved body names append_order_id 42, so
        // draftTable comes out empty.
        model.openCatalog(true, table = "1")
        assertEquals("" to 42L, model.ui.value.draftTable to model.ui.value.appendTo)
        // Without a saved request the menu opens fresh at the table tapped.
        model.prefs.edit().remove("h:7").commit()
        model.state.value = session
        model.openCatalog(true, table = "1")
        assertFalse(model.ui.value.pendingOrder)
        assertEquals("1", model.ui.value.draftTable)
    }

    @Test fun anAcceptedRequestDropsTheSavedBodyAndTheDraft() {
        val model = AuthModel(app)
        val current = session.copy(draftTable = "5")
        model.draftFor(current).add(product, small, emptySet(), atTable = false)
        model.prefs.edit().putString("h:7", "{}").putString("h:7:last-table", "5").commit()
        // The call runs on a scope with an empty context and returns true once the request is
        // gone.
        val removed = RemovedDraftSave(model, "h:7", "h:7:draft:table:5", null, current, "{}")(
            CoroutineScope(EmptyCoroutineContext),
        )
        assertTrue(removed)
        // "h:7:last-table" is removed as well, although that key is not passed to the call.
        listOf("h:7", "h:7:draft:table:5", "h:7:last-table").forEach { assertFalse(it, model.prefs.contains(it)) }
        assertTrue(model.draftFor(current).lines.isEmpty())
    }

    // A name the test hosts file does not list: every request fails at once with an IOException.
    private val unreachable get() = PosApi("nowhere.tills.example")

    @Test fun aLostReplyKeepsTheRequestForTheSameResend() {
        val model = AuthModel(app)
        val payload = JSONObject().put("table", "5").put("items", "[]").toString()
        val sending = session.copy(orderMenu = true, pendingOrder = true)
        val failed = runBlocking {
            // The unreachable client makes the send fail, so the server never confirms the order.
            model.submitOrder(sending, null, "h:7", payload, unreachable, "h:7:draft:table:5", sending)
        }
        assertEquals("Сервер не подтвердил заказ. Повторите ту же отправку.", failed.notice)
        assertTrue(failed.pendingOrder)
        // The exact payload is still stored under "h:7", so a resend posts the same body.
        assertEquals(payload, model.prefs.getString("h:7", null))
    }

    @Test fun aLostPaymentReplyStartsAPaymentCheck() {
        val model = AuthModel(app)
        val board = session.copy(boardOpen = true, boardFresh = true, orders = listOf(order(1)), detailsId = 1)
        // A cash payment through the unreachable client yields a PaymentCheck for order 1 instead
        // of a plain error notice.
        val lost = AuthRecordBoardPayment(unreachable, order(1), "cash", false, model)(board)
        assertEquals(PaymentCheck(1, false), lost.paymentCheck)
        assertEquals("Ответ потерян. Проверяем состояние заказа. Не повторяйте расчёт.", lost.notice)
        // The order stays listed until the check has re-read it.
        assertEquals(listOf(1L), lost.orders?.map { it.id })
    }

    @Test fun paymentOutcomes() {
        val model = AuthModel(app)
        val state = AuthState()
        // A paid order with status "paid" and false reads as issued, while a paid order with true
        // reads as paid.
        assertEquals("Заказ №1 выдан", model.paymentOutcome(state, order(1, status = "paid", paid = true), false).boardMessage)
        assertEquals("Заказ №1 оплачен", model.paymentOutcome(state, order(1, paid = true), true).boardMessage)
        // A lost reply re-read as still paying, or as unchanged, tells the cashier not to repeat.
        assertEquals(
            "Расчёт уже начат. Дождитесь подтверждения оплаты.",
            model.paymentOutcome(state, order(1, pending = true), false).notice,
        )
        // With false, a paid order whose status is still "open" counts as unchanged, giving a
        // notice and no board message.
        val unchanged = model.paymentOutcome(state, order(1, paid = true), false)
        assertEquals("Сервер не подтвердил операцию. Сверьте заказ перед повтором.", unchanged.notice)
        assertNull(unchanged.boardMessage)
    }
}
