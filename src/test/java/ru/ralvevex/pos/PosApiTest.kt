/*
 * Drives PosApi calls against the stub server and checks what each refusal turns into. Setup
 * before each test installs the keystore provider, resets the stub and clears the shared client's
 * pooled connections. Then each test signs in and provokes one server answer after another. Most
 * refusals are checked by the text of the Notice they raise; the rest by a dedicated exception
 * type and its fields.
 */
package ru.ralvevex.pos

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.function.ThrowingRunnable
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.AndroidKeyStoreProvider
import stubs.VenueServer

/** PosApi against the replacement server: sign-in, refresh after a 401, and request()'s error mapping. */
@RunWith(RobolectricTestRunner::class)
class PosApiTest {
    @Before fun server() {
        AndroidKeyStoreProvider.install()
        VenueServer.start().reset()
        http.connectionPool.evictAll()
    }

    /**
     * Stub accounts use the user name plus "123" as the password.
     */
    private fun api(user: String) = PosApi(VenueServer.COUNTER).apply { login(user, user + "123") }
    /**
     * Returns the text of the Notice the call must throw; the test fails if it throws nothing.
     */
    private fun notice(call: ThrowingRunnable) = assertThrows(Notice::class.java, call).text

    @Test fun signsInAndRefreshesAfterA401() {
        val api = PosApi(VenueServer.COUNTER)
        // A wrong password becomes a Notice asking to check the login.
        assertEquals("Проверьте логин и пароль.", notice { api.login("admin", "wrong") })
        api.login("admin", "admin123")
        // Only the access token expires here, so employee() still succeeds after a refresh; once
        // the refresh token expires as well it ends in LoginExpired.
        VenueServer.expireTokens(VenueServer.COUNTER)
        assertEquals(Employee(1, "admin", "admin"), api.employee())
        VenueServer.expireTokens(VenueServer.COUNTER, refreshToo = true)
        assertThrows(LoginExpired::class.java) { api.employee() }
    }

    @Test fun orderAndGuestRefusals() {
        val api = api("admin")
        assertThrows(GuestMissing::class.java) { api.lookupGuest("+79995550000") }
        val stopped = JSONObject().put("tablet_request_id", "r-1").put("table", "").put("comment", "")
            .put("items", JSONArray().put(JSONObject().put("variant", 51).put("quantity", 1).put("modifiers", JSONArray())))
        assertEquals("«Чизкейк» на стопе.", assertThrows(OrderRejected::class.java) { api.sendOrder(stopped, null) }.reason)
        // Order 100 is sent to the kassa first: confirming it with no method needs receipt
        // confirmation, and closing it by hand is refused while the payment is pending.
        api.sendToKassa(100)
        assertThrows(ReceiptConfirmationRequired::class.java) { api.confirmKassaPayment(100, null) }
        // Waiting at the kassa, the order cannot be closed by hand.
        assertEquals("Есть незавершённые платежи. Сначала проведите сверку.", notice { api.recordPayment(api.order(100), "cash", false) })
        // Confirmed with "card", the order reports that method.
        assertEquals("card", api.confirmKassaPayment(100, "card").payMethod)
    }

    @Test fun shiftAndTabletRefusals() {
        val admin = api("admin")
        val open = assertThrows(WorkShiftConflict::class.java) { admin.changeWorkShift("open", 1, "") }
        // The conflict carries the shift as the server has it, here still open.
        assertEquals("Смена уже открыта или закрыта." to "open", open.reason to open.shift.state)
        // The binding changes only from the generation the tablet has seen.
        val free = admin.binding()
        // A free tablet binding starts at generation 1. Binding with 0 is refused, binding with 1
        // moves to generation 2, and revoking with the now stale 1 is refused.
        assertEquals("free" to 1L, free.state to free.generation)
        assertEquals("Привязка изменилась. Обновите статус.", notice { admin.binding("bind", 0) })
        assertEquals("mine" to 2L, admin.binding("bind", 1).let { it.state to it.generation })
        assertEquals("Привязка изменилась. Обновите статус.", notice { admin.binding("revoke", 1) })
        val waiter = api("waiter")
        // Even with the current generation the waiter may not revoke.
        assertEquals("Недостаточно прав или подпись устарела. Обновите статус.", notice { waiter.binding("revoke", 2) })
        // Same key on this machine: the waiter's queue is signed by the main tablet, but with a stale generation.
        assertEquals("Команда доступна с действующего главного планшета.", notice { waiter.paymentQueue(1) })
        // With the current generation 2 the waiter's queue holds one payment.
        assertEquals(1, waiter.paymentQueue(2).size)
    }
}
