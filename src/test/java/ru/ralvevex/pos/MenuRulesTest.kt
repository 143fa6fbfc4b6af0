/*
 * Checks the rules under ordering and the guest bonus on fixed sample data: the shared variants,
 * option groups, dish, counter site and 500-bonus guest feed canAdd, OptionToggleAction,
 * OrderDraft.toRequest, bonusPhone and redeemLimit directly. Two tests go through AuthModel
 * instead. The refusal test starts and resets the stub server, signs a PosApi in and hands
 * submitOrder a saved request. The redeem test points the model at a host that is not the stub and
 * checks only whether an order is left pending.
 */
package ru.ralvevex.pos

import android.app.Application
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import java.math.BigDecimal
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.AndroidKeyStoreProvider
import stubs.VenueServer

/** The rules under the order menu and the guest bonus: options, the request body, refusals, phones, the redeem limit. */
@RunWith(RobolectricTestRunner::class)
class MenuRulesTest {
    /**
     * The application context both AuthModel instances are built on.
     */
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private fun rub(value: String) = BigDecimal(value)
    /**
     * Variant 1 is not among dish's variants, so canAdd(dish, soup, …) below is refused; the
     * request-body test gives it its own soup product.
     */
    private val soup = Variant(1, "0.5 л", rub("200.00"), false)
    private val pasta = Variant(3, "", rub("450.00"), false)
    /**
     * The 1, 1 pair acts as a lower and an upper count: the refusals below show that neither no
     * shape nor both shapes pass.
     */
    private val shape = OptionGroup(8, "Паста", 1, 1, listOf(Option(21, "Спагетти", rub("0"), false), Option(22, "Феттучине", rub("0"), false)))
    /**
     * Up to two extras, none required; Чеснок carries the true flag, and a set holding it is
     * refused.
     */
    private val extras = OptionGroup(9, "Добавки", 0, 2, listOf(
        Option(11, "Сметана", rub("30.00"), false), Option(12, "Хлеб", rub("20.00"), false),
        Option(13, "Укроп", rub("0.00"), false), Option(14, "Чеснок", rub("10.00"), true),
    ))
    /**
     * Available, with pasta as its only variant and both option groups.
     */
    private val dish = Product(5, 1, "Паста", "", null, null, true, listOf(pasta), listOf(shape, extras))
    /**
     * A counter site with loyalty and redeem on: the base case from which each redeem-limit case
     * below flips one setting.
     */
    private val counter = Site("C", counter = true, features = setOf("loyalty"), loyalty = true, redeem = true)
    /**
     * The balance is a string, so the redeem limit has to cope with "120.70" and "" as well.
     */
    private val anna = BonusGuest("Анна", "+79990000001", "500.00")

    @Test fun optionsStayWithinTheirLimitsAndOffTheStopList() {
        // One shape plus two extras fits both groups.
        assertTrue(canAdd(dish, pasta, setOf(21, 11, 12)))
        // Refused in turn: no shape, two shapes, three extras over the limit of two, the flagged
        // Чеснок, and an id the dish does not have.
        listOf(setOf(11L), setOf(21L, 22L), setOf(21L, 11L, 12L, 13L), setOf(21L, 14L), setOf(21L, 99L))
            .forEach { assertFalse("$it", canAdd(dish, pasta, it)) }
        assertFalse(canAdd(dish, soup, setOf(21)))
        assertFalse(canAdd(dish.copy(available = false), pasta, setOf(21)))
        // In the picker a one-choice group swaps its option, others add it, and a chosen one comes off.
        val chosen = mutableStateOf(longArrayOf(21, 11))
        // Reads the current set, runs the toggle for the tapped option with its group's ids, then
        // returns the set the state now holds, so each call starts from the previous result.
        fun tap(group: OptionGroup, index: Int) = chosen.value.toSet().let { now ->
            OptionToggleAction(group.options[index].id in now, now, group.options[index], group, group.options.map { it.id }.toSet(), chosen)()
            chosen.value.toSet()
        }
        // {21, 11}: tapping Феттучине in the one-choice group replaces Спагетти and gives {22,
        // 11}.
        assertEquals(setOf(22L, 11L), tap(shape, 1))
        assertEquals(setOf(22L, 11L, 12L), tap(extras, 1))
        // Tapping Сметана while it is chosen removes it: {22, 11, 12} becomes {22, 12}.
        assertEquals(setOf(22L, 12L), tap(extras, 0))
    }

    @Test fun theRequestBodyNamesGuestsOnlyAtATable() {
        val soupDish = Product(6, 1, "Борщ", "", null, null, true, listOf(soup), listOf(extras))
        val draft = OrderDraft("5")
        // After addGuest(0) the first line is recorded for guest 1, as the expected items show.
        draft.addGuest(0)
        draft.add(soupDish, soup, setOf(12, 11), atTable = true)
        draft.selectGuest(null)
        // The same options in another order for no guest: at a table the guest keeps the two lines
        // apart.
        draft.add(soupDish, soup, setOf(11, 12), atTable = true)
        // The leading and trailing spaces are gone in the request.
        draft.comment = "  Без лука "
        val hall = draft.toRequest(counter = false, atTable = true)
        // The hall request carries the table and no performer key.
        assertEquals(listOf("5", "Без лука", false), listOf(hall.getString("table"), hall.getString("comment"), hall.has("performer")))
        assertEquals("""[{"variant":1,"guest":1,"quantity":1,"modifiers":[11,12]},{"variant":1,"guest":null,"quantity":1,"modifiers":[11,12]}]""",
            hall.getJSONArray("items").toString())
        draft.performer = 4
        // At the counter the table is empty and the guest is dropped, so the two lines merge into
        // quantity 2 with guest null.
        val desk = draft.toRequest(counter = true, atTable = false)
        assertEquals(listOf("", 4L), listOf(desk.getString("table"), desk.getLong("performer")))
        // Modifiers come out as [11, 12] although the first line was added as {12, 11}.
        assertEquals("""[{"variant":1,"guest":null,"quantity":2,"modifiers":[11,12]}]""", desk.getJSONArray("items").toString())
        // Every toRequest call gets a new tablet_request_id.
        assertNotEquals(hall.getString("tablet_request_id"), desk.getString("tablet_request_id"))
    }

    /**
     * Variant 51 is refused by the stub as stopped. submitOrder then returns a state whose notice
     * holds the server's reason and whose pendingOrder is false, and the saved request under "c:2"
     * is deleted.
     */
    @Test fun aRefusedRequestIsDroppedWithTheServersReason() {
        AndroidKeyStoreProvider.install()
        VenueServer.start().reset()
        http.connectionPool.evictAll()
        val model = AuthModel(app)
        val api = PosApi(VenueServer.COUNTER).apply { login("waiter", "waiter123") }
        val stopped = JSONObject().put("tablet_request_id", "r-1").put("table", "").put("comment", "")
            .put("items", JSONArray().put(JSONObject().put("variant", 51).put("quantity", 1).put("modifiers", JSONArray())))
        val sending = AuthState(host = VenueServer.COUNTER, orderMenu = true, pendingOrder = true)
        // Saved first, so that its removal can be checked afterwards.
        model.prefs.edit().putString("c:2", stopped.toString()).commit()
        val refused = runBlocking { model.submitOrder(sending, stopped.toString(), "c:2", stopped.toString(), api, "c:2:draft:counter", sending) }
        assertEquals("«Чизкейк» на стопе." to false, refused.notice to refused.pendingOrder)
        assertFalse(model.prefs.contains("c:2"))
    }

    @Test fun phonesBecomePlusSevenAndTenDigits() {
        // The 8 prefix, the +7 form with spaces, ten bare digits and 7 plus ten digits all become
        // +79123456789.
        listOf("8 (912) 345-67-89", "+7 912 345 67 89", "9123456789", "79123456789")
            .forEach { assertEquals(it, "+79123456789", bonusPhone(it)) }
        // Empty, nine digits, eleven digits starting with 5, and eleven digits after +7 give null.
        listOf("", "912345678", "59123456789", "+7 912 345 67 890").forEach { assertNull(it, bonusPhone(it)) }
    }

    @Test fun theRedeemLimitLeavesOneRoubleAndFollowsTheSite() {
        // Total 300 gives 299, since one rouble must remain; total 1000 gives the whole 500
        // balance; a balance of 120.70 gives 120; a total of 0.50 leaves nothing.
        assertEquals(listOf(299, 500, 120, 0), listOf(
            anna.redeemLimit(counter, rub("300")), anna.redeemLimit(counter, rub("1000")),
            anna.copy(balance = "120.70").redeemLimit(counter, rub("1000")), anna.redeemLimit(counter, rub("0.50")),
        ))
        // A blank balance or no guest at all gives 0.
        assertEquals(0, anna.copy(balance = "").redeemLimit(counter, rub("1000")))
        assertEquals(0, (null as BonusGuest?).redeemLimit(counter, rub("1000")))
        // The cloud register at a counter still allows spending.
        assertEquals(500, anna.redeemLimit(counter.copy(evotorCloud = true), rub("1000")))
        // Accrual only, Evotor over Wi-Fi, the cloud register in a hall, no loyalty: nothing to spend.
        listOf(counter.copy(redeem = false), counter.copy(lanPayment = true), counter.copy(counter = false, evotorCloud = true),
            counter.copy(loyalty = false)).forEach { assertEquals("$it", 0, anna.redeemLimit(it, rub("1000"))) }
        // On an order: only while it is open or unpaid and no Evotor receipt went out.
        val open = order(1).copy(payable = "600.00", guest = anna)
        // An open order for 600 with Анна attached allows her 500.
        assertEquals(500, open.redeemLimit(counter))
        assertEquals(listOf(0, 0, 0), listOf(open.copy(paid = true), open.copy(status = "awaiting"), open.copy(evotorReceiptSent = true))
            .map { it.redeemLimit(counter) })
        // A new counter order is not sent with more than the limit, nor with a guest not found for it.
        val model = AuthModel(app)
        model.api = PosApi("nowhere.tills.example")
        // foundGuest pairs -1 with Анна; the draft below totals 450 (pasta 450 plus Спагетти at
        // 0), so the limit is 449.
        model.state.value = AuthState(host = "c", site = counter, employee = Employee(2, "waiter", "waiter"), orderMenu = true,
            catalogOpen = true, choices = OrderChoices(emptyList(), emptyList()), foundGuest = -1L to anna)
        model.draftFor(model.state.value).add(dish, pasta, setOf(21), atTable = false)
        // 450 is over the limit of 449, and the next call names a phone other than the found
        // guest's: in neither case is the order left pending.
        model.submitOrder(anna, 450)
        model.submitOrder(anna.copy(phone = "+79990000002"), 10)
        assertFalse(model.state.value.pendingOrder)
        // 449 is within the limit, so the order goes pending.
        model.submitOrder(anna, 449)
        assertTrue(model.state.value.pendingOrder)
    }
}
