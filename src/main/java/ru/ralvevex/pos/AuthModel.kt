/*
 * Holds the whole point-of-sale session as one immutable AuthState in a StateFlow and exposes the
 * screen actions that change it. Quick navigation actions rewrite the state directly, while server
 * work goes through run: it marks the state busy, launches a coroutine in viewModelScope that
 * cancels the previous job, and replaces the state with the task's result. Most actions refuse to
 * start while busy. Flags such as boardOpen, boardFresh, stationOpen or catalogOpen decide which
 * screen may act. Order drafts are cached in memory per key and mirrored to SharedPreferences, so
 * their contents outlive the model.
 */
package ru.ralvevex.pos

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.IOException
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

/**
 * A guest found for a counter draft is paired with this id in foundGuest, because the draft has no
 * order id yet; submitOrder accepts a bonus guest only when foundGuest equals this pair.
 */
const val DRAFT_GUEST = -1L

class AuthModel(app: Application) : AndroidViewModel(app) {

    /**
     * Holds drafts, the last table, and an unfinished submission body stored under the bare scope
     * key (host:employeeId), which both openCatalog and submitOrder read back as a recovered
     * order.
     */
    internal val prefs: SharedPreferences = app.getSharedPreferences("pos_pending_orders", Context.MODE_PRIVATE)
    /**
     * Built on first use, so the database is opened only once syncCatalog runs.
     */
    private val catalogDb by lazy { CatalogDatabase.build(app) }
    /**
     * Job of the last launched run; a new run cancels it from inside its coroutine, background
     * runs are dropped while it is active, and lock cancels it directly.
     */
    private var work: Job? = null
    internal val state = MutableStateFlow(AuthState())
    internal val vault = PinVault(app)
    /**
     * Set by login and cleared by lock, logout and back; actions that need the server return early
     * while it is null.
     */
    internal var api: PosApi? = null
    val ui: StateFlow<AuthState> = state.asStateFlow()
    /**
     * In-memory drafts by draftKey; logout clears them, lock and back do not.
     */
    internal val drafts = mutableMapOf<String, OrderDraft>()
    internal val application: Application get() = getApplication()

    /**
     * Returns the cached draft for the session's key, or creates one for its table whose callback
     * writes snapshot() back under the same key. A stored snapshot is restored only when the draft
     * is created, so only the first use of a key in this model reads prefs; a snapshot that fails
     * to restore is ignored and the draft stays as created.
     */
    fun draftFor(session: AuthState): OrderDraft {
        val key = draftKey(session)
        return drafts.getOrPut(key) {
            OrderDraft(session.draftTable) { prefs.edit().putString(key, it.snapshot()).apply() }.apply {
                prefs.getString(key, null)?.let { runCatching { restore(it) } }
            }
        }
    }

    private fun tableDraftKey(scope: String, table: String): String = "$scope:draft:table:$table"

    /**
     * Picks the most specific of three keys: an order being appended to, then a chosen table, then
     * the counter. For host h, employee 7 and table A5 the key is h:7:draft:table:A5; with
     * appendTo 12 the table is ignored and the key is h:7:draft:order:12.
     */
    private fun draftKey(session: AuthState): String {
        val scope = orderScope(session)
        return session.appendTo?.let { "$scope:draft:order:$it" } ?: session.draftTable.takeIf { it.isNotEmpty() }?.let {
            tableDraftKey(scope, it)
        } ?: "$scope:draft:counter"
    }

    /**
     * Starts a task unless one is busy. A foreground run sets busy before launching, so repeated
     * taps are rejected; a background run leaves busy alone and is dropped entirely while the
     * previous job is still active, so automatic refreshes do not stack. With clearNotice the
     * notice is removed from the state the task starts from.
     */
    private fun run(clearNotice: Boolean = true, background: Boolean = false, task: suspend (AuthState) -> AuthState) {
        val current = state.value
        if (current.busy) return
        val previous = work
        if (background && previous?.isActive == true) return
        val base = if (clearNotice) current.copy(notice = null) else current
        if (!background) state.value = base.copy(busy = true)
        work = viewModelScope.launch {
            // A newer action supersedes whatever was still running
            previous?.cancel()
            // The task runs on the IO thread (AuthModelRun.kt); a background run compares against
            // the unchanged current state.
            // The task's result replaces the whole state, so anything written to state while it
            // ran survives only if the returned value carries it.
            run(previous, background, if (background) current else base, base, task)
        }
    }

    /**
     * The busy check comes first, so select is ignored mid-task; the fresh AuthState(host) then
     * discards the previous session before the host is checked.
     */
    fun select(host: String) {
        if (state.value.busy) return
        state.value = AuthState(host)
        run { AuthModelSelect(host, this)(it) }
    }

    fun retry() = select(state.value.host)

    /**
     * The new client is stored before the task starts, so later actions use the client made for
     * this login.
     */
    fun login(username: String, password: String) {
        if (state.value.busy) return
        val host = state.value.host
        val api = PosApi(host).also { this.api = it }
        run { loginAction(it, api, this, host, password, username) }
    }

    fun refreshWorkplaces() {
        val api = api ?: return
        if (state.value.employee == null) return
        // Runs in the background and keeps the current notice.
        // The site is reloaded first, so screens it no longer allows close.
        run(false, true) { fetch(AuthRefreshWorkplaces(api)(it), api) }
    }

    /**
     * Clearing stationOrders shows an empty list until a refresh loads it, and that null also
     * makes the next automatic refreshStation a foreground run.
     */
    fun openStation() {
        val current = state.value
        if (current.busy || current.station == null) return
        state.value = current.copy(stationOpen = true, stationOrders = null)
    }

    fun closeStation() {
        if (state.value.busy) return
        state.value = state.value.copy(notice = null, stationOpen = false)
    }

    /**
     * An automatic refresh runs in the background only once something is shown (orders or a
     * notice); before that it runs in the foreground and sets busy. Manual refreshes are always
     * foreground.
     */
    fun refreshStation(automatic: Boolean = false) {
        val api = api ?: return
        val current = state.value
        if (!current.stationOpen) return
        run(background = automatic && (current.stationOrders != null || current.notice != null)) {
            // The site is reloaded first; without a station the state keeps its orders.
            AuthRefreshStation(api)(it)
        }
    }

    fun stationReady(order: BoardOrder) {
        val api = api ?: return
        val station = state.value.station ?: return
        if (!state.value.stationOpen) return
        run { StationReadyUpdate(api, station, order)(it) }
    }

    /**
     * Items belonging to a station other than the one open are ignored.
     */
    fun changeStationItem(order: BoardOrder, item: BoardItem) {
        val api = api ?: return
        if (!state.value.stationOpen || state.value.station != item.station) return
        run { changeStationItem(it, api, item, order) }
    }

    /**
     * Loads the tablet binding only for admin and waiter roles outside the demo venue; for example
     * a cook, or a state with no employee, gets binding = null without a request. An expired login
     * is rethrown to the surrounding task, a Notice shows its text, and any other failure clears
     * the binding with a generic message instead of failing the task.
     */
    internal fun fetch(current: AuthState, client: PosApi): AuthState {
        if (current.host == Venue.DEMO || current.employee?.role !in setOf("admin", "waiter")) {
            return current.copy(binding = null)
        }
        val binding = try {
            client.binding()
        } catch (e: LoginExpired) {
            throw e
        } catch (e: Notice) {
            return current.copy(binding = null, notice = e.text)
        } catch (_: Exception) {
            return current.copy(binding = null,
                notice = "Статус планшета неизвестен. Обновите данные.")
        }
        return current.copy(binding = binding)
    }

    /**
     * The captured binding is handed to updateState, while the state shows none until the task
     * returns.
     */
    fun update(action: String = "status") {
        val api = api ?: return
        val binding = state.value.binding
        if (state.value.busy) return
        state.value = state.value.copy(binding = null)
        run { updateState(it, api, action, binding) }
    }

    fun updateThisTabletRole(action: String) = update(action)

    /**
     * Prefix host:employeeId that separates drafts and recovery data per venue and employee;
     * throws IllegalStateException when no employee is signed in.
     */
    private fun orderScope(state: AuthState): String = "${state.host}:${checkNotNull(state.employee).id}"

    fun openOrderMenu() = openCatalog(true)

    fun newOrder() = openOrderMenu()

    fun orders() = openBoard()

    fun openShifts() = openWorkShift()

    /**
     * Clears the old shift data and starts a refresh; refreshWorkShift has no busy check of its
     * own and relies on run to ignore it while busy.
     */
    fun openWorkShift() {
        val current = state.value
        if (current.busy || current.employee == null) return
        state.value = current.copy(notice = null, workShiftOpen = true, workShift = null)
        refreshWorkShift()
    }

    fun closeWorkShiftScreen() {
        if (state.value.busy) return
        state.value = state.value.copy(notice = null, workShiftOpen = false, workShift = null)
    }

    fun refreshWorkShift() {
        val api = api ?: return
        run { AuthRefreshWorkShift(api)(it) }
    }

    /**
     * Only an order listed among the shift's open orders can be opened, and only by admin or
     * waiter. The shift screen closes in the task's result, so it stays visible while the order
     * loads.
     */
    fun openShiftOrder(id: Long) {
        val api = api ?: return
        val current = state.value
        val workShift = current.workShift ?: return
        if (!current.workShiftOpen || current.employee?.role !in setOf("admin", "waiter") ||
            workShift.openOrders.none { it.id == id }) return
        run {
            openShiftOrderAction(it, api, id).copy(workShiftOpen = false)
        }
    }

    /**
     * Undoes the board opened for a shift order, reopens the shift list and reloads it.
     */
    private fun returnToShift() {
        state.value = state.value.copy(boardOpen = false, orders = null, detailsId = null,
            boardFresh = false, workShiftOpen = true, shiftOrderOpen = false)
        refreshWorkShift()
    }

    /**
     * Needs the member id of the loaded shift; a null snapshot is sent as an empty string.
     */
    fun changeWorkShift(action: String, snapshot: String? = null) {
        val api = api ?: return
        val memberId = state.value.workShift?.memberId ?: return
        run {
            changeWorkShift(it, api, action, memberId, snapshot.orEmpty())
        }
    }

    /**
     * Only for table-service sites: counter must be false, and a null site is rejected as well.
     */
    fun openTable(name: String) {
        val current = state.value
        if (current.busy || current.site?.counter != false) return
        openCatalog(true, table = name)
    }

    /**
     * A table can be changed only for a new order with no pending submission, and only to one
     * offered in choices. It is remembered as last-table, which openCatalog reuses later if that
     * table still has a stored draft.
     */
    fun selectDraftTable(name: String) {
        val current = state.value
        if (current.busy || current.pendingOrder || current.appendTo != null ||
            current.choices?.tables?.contains(name) != true) return
        prefs.edit().putString("${orderScope(current)}:last-table", name).apply()
        state.value = current.copy(createdOrder = null, draftTable = name)
    }

    /**
     * Resets every board field so the board is loaded from scratch; boardFresh false keeps hall,
     * cash and payment actions blocked until it is set again.
     */
    fun openBoard() {
        val current = state.value
        if (current.busy || !current.orderWorkplace) return
        state.value = current.copy(
            notice = null, boardOpen = true, orders = null, evotorNotice = null,
            issuedOnly = false, boardMessage = null, detailsId = null, removalError = null,
            boardFresh = false, receiptCheck = null)
    }

    /**
     * With a shift order open, closing the board returns to the shift screen instead.
     */
    fun closeBoard() {
        if (state.value.busy) return
        if (state.value.shiftOrderOpen) return returnToShift()
        state.value = state.value.copy(
            notice = null, boardOpen = false, orders = null, receiptCheck = null)
    }

    /**
     * A null id closes the details; for a shift order it returns to the shift screen.
     */
    fun showOrderDetails(id: Long?) {
        if (state.value.busy) return
        if (id == null && state.value.shiftOrderOpen) return returnToShift()
        state.value = state.value.copy(boardMessage = null, detailsId = id, removalError = null)
    }

    /**
     * Skipped while the catalog or a shift order covers the board. As with refreshStation, an
     * automatic sync stays foreground until orders or a notice exist.
     */
    fun syncBoard(automatic: Boolean = false) {
        val api = api ?: return
        val current = state.value
        if (!current.boardOpen || current.catalogOpen || current.shiftOrderOpen) return
        run(background = automatic && (current.orders != null || current.notice != null)) {
            // Orders, hall, LAN and Evotor states first (SyncBoard.kt), then the binding, each step
            // building on the previous result.
            fetch(syncBoard(it, api), api)
        }
    }

    /**
     * Clearing orders and boardFresh before the reload keeps actions from running against the
     * previous list.
     */
    fun showIssued(issued: Boolean) {
        if (state.value.busy) return
        state.value = state.value.copy(
            orders = null, evotorNotice = null, issuedOnly = issued,
            boardMessage = null, detailsId = null, removalError = null, boardFresh = false)
        syncBoard()
    }

    fun moveBoardOrder(order: BoardOrder, expected: String, next: String) {
        val api = api ?: return
        if (!state.value.boardOpen || state.value.issuedOnly) return
        run {
            moveBoardOrderAction(it, api, order, expected, next)
        }
    }

    /**
     * Common gate for hall actions: an order workplace on a table-service site, with a fresh open
     * board showing active orders and no catalog or shift order on top.
     */
    private fun hallAction(action: (AuthState, PosApi) -> AuthState) {
        val api = api ?: return
        val current = state.value
        if (!current.orderWorkplace || current.site?.counter != false || !current.boardOpen ||
            current.issuedOnly || current.shiftOrderOpen || !current.boardFresh ||
            current.catalogOpen) return
        run { hallAction(it, action, api) }
    }

    fun changeHall(order: BoardOrder, action: HallAction) = hallAction(ChangeHallAction(order, action))

    fun readyAtRegister(order: BoardOrder, item: BoardItem) =
        hallAction(ReadyAtRegisterAction(item, order, this))

    fun serveStation(portion: Serving) = hallAction(ServeStationUpdate(portion))

    fun settleTable(bill: TableBill, method: String, guest: Int?) =
        hallAction(SettleTableUpdate(bill, method, guest, this))

    /**
     * Issuing and prepaying both go through recordBoardPayment and differ only in the prepay flag.
     */
    fun issueBoardOrder(order: BoardOrder, method: String) =
        recordBoardPayment(order, method, false)

    fun prepayBoardOrder(order: BoardOrder, method: String) =
        recordBoardPayment(order, method, true)

    /**
     * Requests commands only when the site's evotorCloud flag is set or some listed order has
     * evotorCloud or a refunded amount; otherwise they are cleared without a request. For example,
     * a site without the flag but with one refunded order still sends the request. Connection
     * failures and notices leave an empty command map plus a message, so commands from an earlier
     * load are not kept.
     */
    internal fun refreshEvotor(current: AuthState, client: PosApi): AuthState {
        if (current.site?.evotorCloud != true && current.orders.orEmpty().none {
                it.evotorCloud || it.evotorRefundedAmount != null
            })
            return current.copy(evotorCommands = emptyMap(), evotorNotice = null)
        return try {
            val commands = client.evotorCommands()
            current.copy(evotorCommands = commands, evotorNotice = null)
        } catch (_: IOException) {
            current.copy(evotorCommands = emptyMap(),
                evotorNotice = "Нет связи с Эвотором. Проверьте статус чека.")
        } catch (e: Notice) {
            current.copy(evotorCommands = emptyMap(), evotorNotice = e.text)
        }
    }

    /**
     * Replaces the order with the same id, dropping it when its new status is cancelled; a null
     * list stays null. The details view closes only if it showed that cancelled order, and a
     * receipt check pointing at this order is cleared for any status.
     */
    internal fun updateBoardOrder(current: AuthState, order: BoardOrder) = current.copy(
        orders = current.orders?.mapNotNull {
            if (it.id != order.id) it else order.takeIf { updated ->
                updated.status != "cancelled"
            }
        },
        detailsId = current.detailsId.takeIf { it != order.id || order.status != "cancelled" },
        receiptCheck = current.receiptCheck.takeIf { it != order.id }
    )

    /**
     * Gate for cash actions: an order workplace with a fresh open board and no payment check in
     * progress.
     */
    private fun cashAction(task: Action) {
        val api = api ?: return
        val current = state.value
        if (!current.orderWorkplace || !current.boardOpen || !current.boardFresh ||
            current.paymentCheck != null) return
        run { cashAction(it, task, api) }
    }

    fun assign(order: BoardOrder, staff: Long?) = cashAction(AssignAction(order, this, staff))

    fun choosePerformer(order: BoardOrder, performer: Performer) = assign(order, performer.id)

    fun clearPerformer(order: BoardOrder) = assign(order, null)

    fun findGuest(order: BoardOrder, phone: String) = cashAction(FindGuestAction(order, phone))

    fun clearGuestSearch() {
        if (!state.value.busy) state.value = state.value.copy(foundGuest = null, missingGuest = null)
    }

    fun openBonus() = clearGuestSearch()

    fun attachGuest(order: BoardOrder, phone: String, name: String? = null, birth: String = "") =
        cashAction(AttachGuestAction(order, this, name, phone, birth))

    /** Enrols the guest for the order with [orderId] on the board, or for the draft without one. */
    fun enrollGuest(phone: String, name: String, birth: String, orderId: Long?) {
        // An id not on the board, including null, falls back to the draft, which draftGuest
        // accepts only for a new counter order on a loyalty site.
        val order = state.value.orders?.firstOrNull { it.id == orderId }
        if (order == null) draftGuest(phone, name, birth) else attachGuest(order, phone, name, birth)
    }

    fun redeem(order: BoardOrder, amount: Int) = cashAction(AuthRedeem(amount, order, this))

    fun spendOrder(order: BoardOrder, amount: Int) = redeem(order, amount)

    fun configureLan(address: String, code: String, tax: String) =
        lanAction(ConfigureLanAction(address, code, tax))

    fun saveLan(address: String, code: String, tax: String) = configureLan(address, code, tax)

    fun checkLan() = lanAction(CheckLanAction)

    fun testLan() = checkLan()

    fun forgetLan() = lanAction(ForgetLanAction)

    fun sendLan(order: BoardOrder) = lanAction(AuthModelSendLan(order, this))

    /**
     * Runs only on LAN-enabled sites in counter mode or with LAN payment, and not in the issued
     * list; otherwise the state is returned unchanged.
     */
    private fun lanAction(action: (EvotorLan) -> String) = cashAction { current, api ->
        val site = current.site
        if (site == null || !site.lan || !(site.counter || site.lanPayment) ||
            current.issuedOnly) return@cashAction current
        val lan = EvotorLan(application, api)
        val result = action(lan)
        val link = lan.link()
        // The board is reloaded and the link read after each LAN action, so lanAddress and lanTax
        // reflect its result.
        current.copy(orders = api.board(site.counter), lanAddress = link?.ip,
            lanTax = link?.tax, lanNotice = result)
    }

    fun sendToKassa(order: BoardOrder) = cashAction(AuthModelSendToKassa(order, this))

    fun confirmKassa(order: BoardOrder, method: String? = null) =
        cashAction(ConfirmKassaAction(method, order, this))

    fun settleReceiptCheck(order: BoardOrder, method: String) = confirmKassa(order, method)

    /**
     * No busy check, but a running task's result replaces the whole state and may bring the check
     * back.
     */
    fun dismissReceiptCheck() {
        state.value = state.value.copy(receiptCheck = null)
    }

    fun resyncKassa() = cashAction(AuthModelResyncKassa)

    fun sendToEvotor(order: BoardOrder) = cashAction(AuthModelSendToEvotor(order, this))

    fun cancelBoardOrder(order: BoardOrder) = cashAction(CancelBoardOrderAction(order, this))

    fun refundBoardOrder(order: BoardOrder, restock: Boolean) =
        cashAction(AuthRefundBoardOrder(order, restock, this))

    /**
     * Only for sites with a payment simulator and a binding whose state is "mine".
     */
    fun openPaymentQueue() {
        val current = state.value
        if (current.busy || current.site?.paymentSimulator != true ||
            current.binding?.state != "mine") return
        state.value = current.copy(notice = null, paymentQueueOpen = true, paymentQueue = null)
    }

    fun closePaymentQueue() {
        if (state.value.busy) return
        state.value = state.value.copy(notice = null, paymentQueueOpen = false)
    }

    /**
     * Needs the current binding, which is handed to the task; the background rule matches
     * refreshStation.
     */
    fun refreshPaymentQueue(automatic: Boolean = false) {
        val api = api ?: return
        val current = state.value
        if (!current.paymentQueueOpen) return
        val binding = current.binding ?: return
        run(background = automatic && (current.paymentQueue != null || current.notice != null)) {
            AuthRefreshPaymentQueue(api, binding)(it)
        }
    }

    fun openSimulator(order: BoardOrder) = openSimulatorOrder(order.id)

    /**
     * Clears any previous simulator session before loading the chosen order's session.
     */
    fun openSimulatorOrder(id: Long) {
        val current = state.value
        if (current.busy || current.site?.paymentSimulator != true) return
        state.value = current.copy(notice = null, simulatorOrderId = id, simulatorPayment = null)
        refreshSimulator()
    }

    fun closeSimulator() {
        if (state.value.busy) return
        state.value = state.value.copy(simulatorOrderId = null, simulatorPayment = null)
    }

    fun refreshSimulator() = updateSimulator(null)

    /**
     * Starts only for an unpaid order whose session is idle or declined and whose request, if any,
     * is waiting; a missing request passes this check. Each start sends a new random key, and the
     * expected amount is the request's amount, falling back to the order's payable.
     */
    fun startSimulator(scenario: String, method: String) {
        val session = state.value.simulatorPayment ?: return
        if (session.order.paid || session.state !in setOf("idle", "declined") ||
            session.request?.let { it.state == "waiting" } == false) return
        updateSimulator(JSONObject()
            .put("action", "start").put("key", UUID.randomUUID().toString())
            .put("expected_payable", session.request?.amount ?: session.order.payable)
            .put("scenario", scenario).put("method", method))
    }

    fun reconcileSimulator() {
        val session = state.value.simulatorPayment ?: return
        if (!session.canReconcile) return
        updateSimulator(JSONObject().put("action", "reconcile")
            .put("attempt_id", session.attemptId))
    }

    /**
     * Shared by refresh, start and reconcile; refreshSimulator passes a null command.
     */
    private fun updateSimulator(command: JSONObject?) {
        val api = api ?: return
        val id = state.value.simulatorOrderId ?: return
        run { updateSimulatorState(api, id, command, it) }
    }

    private fun recordBoardPayment(order: BoardOrder, method: String, prepay: Boolean) {
        val api = api ?: return
        val current = state.value
        if (!current.boardOpen || current.issuedOnly || !current.boardFresh ||
            current.paymentCheck != null) return
        run { AuthRecordBoardPayment(api, order, method, prepay, this)(it) }
    }

    /**
     * Picks the message from the returned order, checked in this order: status paid reports
     * issuance, a prepay that left the order paid reports payment, a pending payment asks to wait,
     * and anything else warns that the server did not confirm. Because of the order, a prepay that
     * ends with status paid reports issuance.
     */
    internal fun paymentOutcome(state: AuthState, order: BoardOrder, prepay: Boolean): AuthState =
        if (order.status == "paid") state.copy(boardMessage = "${order.title} выдан")
        else if (prepay && order.paid) state.copy(boardMessage = "${order.title} оплачен")
        else if (order.paymentPending) state.copy(
            notice = "Расчёт уже начат. Дождитесь подтверждения оплаты.")
        else state.copy(notice = "Сервер не подтвердил операцию. Сверьте заказ перед повтором.")

    /**
     * Only for editable orders outside the issued list.
     */
    fun removeBoardItem(order: BoardOrder, item: BoardItem, code: String) {
        val api = api ?: return
        if (!state.value.boardOpen || state.value.issuedOnly || !order.editable) return
        run { AuthRemoveBoardItem(api, order, item, code)(it) }
    }

    fun openAddition(order: BoardOrder) {
        if (order.editable) openCatalog(true, order)
    }

    /**
     * Opens the catalog for browsing or, with orderMenu, for building an order. In order mode an
     * unfinished submission under the scope key overrides the arguments: its append_order_id and
     * table are used and pendingOrder is set so it can be resent. Otherwise the order to append to
     * comes from order, and the table from table or from last-table.
     */
    fun openCatalog(
        orderMenu: Boolean = false,
        order: BoardOrder? = null,
        table: String? = null
    ) {
        val current = state.value
        // The negated clause means order mode also requires an order workplace; plain browsing
        // does not.
        if (current.employee == null || current.busy || !(!orderMenu || current.orderWorkplace)) return
        val scope = orderScope(current)
        val recovered = if (orderMenu) prefs.getString(scope, null)?.let(::JSONObject) else null
        // optLong gives 0 for a missing append_order_id, which the filter turns into a new order.
        val appendTo = if (recovered == null) order?.id
            else recovered.optLong("append_order_id").takeIf { it > 0 }
        // Browsing or appending always gives an empty table. Example: order mode without recovery
        // on a table site, table null, last-table A5 stored and scope:draft:table:A5 present gives
        // A5; without that draft key the table is empty.
        val fallbackTable =
            if (!orderMenu || appendTo != null) ""
            else recovered?.optString("table") ?: if (current.site?.counter == false) table ?: prefs
                .getString("$scope:last-table", null)
                ?.takeIf { prefs.contains(tableDraftKey(scope, it)) }.orEmpty() else ""
        // Only an explicit table outside recovery updates last-table.
        if (recovered == null && table != null) prefs.edit().putString("$scope:last-table", table).apply()
        val returning = recovered != null
        // Uses the passed order when its id matches, else the board's copy, and may stay null; for
        // a new order menu syncCatalog reloads it from the server.
        val appendOrder = appendTo?.let { id ->
            order?.takeIf { it.id == id } ?: current.orders?.firstOrNull { it.id == id }
        }
        state.value = current.copy(
            orderMenu = orderMenu,
            catalogOpen = true,
            pendingOrder = returning,
            catalog = null,
            choices = null,
            createdOrder = null,
            appendTo = appendTo,
            appendOrder = appendOrder,
            draftTable = fallbackTable,
        )
        syncCatalog()
    }

    fun closeCatalog() {
        if (state.value.busy) return
        state.value = state.value.copy(notice = null, catalogOpen = false, catalog = null)
    }

    /**
     * Moves from the catalog to the board with the created order placed last and its details open;
     * filtering by id keeps it from appearing twice. Refused while a submission is pending.
     */
    fun showCreatedOrder() {
        val current = state.value
        val created = current.createdOrder ?: return
        if (current.busy || current.pendingOrder) return
        state.value = current.copy(
            notice = null, catalogOpen = false, catalog = null, boardOpen = true,
            orders = current.orders.orEmpty().filter { it.id != created.id } + created,
            issuedOnly = false, boardMessage = null, detailsId = created.id)
    }

    /**
     * Shows the catalog already held or stored right away, then checks the employee and loads a
     * fresh one. Without a connection the stored copy stays with a notice, and if the employee
     * changed the catalog closes. A fresh catalog is saved only if the task is still active; in a
     * new order menu the site and either the choices or the appended order are then reloaded, and
     * a failure there keeps the catalog with a notice.
     */
    fun syncCatalog() {
        val client = api ?: return
        run { current ->
            val signedIn = checkNotNull(current.employee)
            val dao = catalogDb.catalog()
            // The catalog in state wins over the database; a stored row that fails to decode
            // counts as none.
            val offline = current.catalog ?: dao.read(
                current.host, signedIn.id, signedIn.role
            )?.let { runCatching { it.decode() }.getOrNull() }
            // The offline catalog goes to applyCatalog on the main thread before any network call.
            withContext(Dispatchers.Main) { applyCatalog(this, offline) }
            // Only IOException is caught here; other errors leave the task.
            val refreshedUser = try {
                client.employee()
            } catch (_: IOException) {
                return@run current.copy(catalog = offline, notice = if (offline == null) {
                    "Нет связи и сохранённого каталога."
                } else "Нет связи. Показаны сохранённые данные.")
            }
            // Any difference from the signed-in employee by equals closes the catalog.
            if (refreshedUser != signedIn) {
                return@run current.copy(
                    employee = refreshedUser,
                    notice = "Права сотрудника изменились. Откройте каталог снова.",
                    catalogOpen = false,
                    catalog = null
                )
            }
            try {
                val snapshot = client.catalog()
                val catalog = CatalogSnapshot(
                    current.host,
                    signedIn.id,
                    signedIn.role,
                    System.currentTimeMillis(),
                    snapshot.first,
                    snapshot.second
                )
                val decoded = catalog.decode()
                // Checked after decoding and before saving, so a cancelled task does not write to
                // the database.
                coroutineContext.ensureActive()
                dao.save(catalog)
                var loaded = current.copy(catalog = decoded)
                if (current.orderMenu && !current.pendingOrder) {
                    try {
                        val site = client.site()
                        loaded = loaded.copy(site = site)
                        val appendTo = current.appendTo
                        // Counter sites clear draftTable; table sites keep it.
                        loaded = if (appendTo == null) loaded.copy(
                            choices = client.orderChoices(site.counter),
                            draftTable = current.draftTable.takeIf { !site.counter }.orEmpty(),
                        ) else loaded.copy(appendOrder = client.order(appendTo))
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: LoginExpired) {
                        throw e
                    } catch (_: Exception) {
                        loaded = loaded.copy(
                            notice = if (current.appendTo == null) {
                                "Не удалось обновить столы и исполнителей."
                            } else "Не удалось обновить заказ.",
                            choices = null,
                            appendOrder = null
                        )
                    }
                }
                loaded
            } catch (e: CancellationException) {
                throw e
            } catch (e: LoginExpired) {
                throw e
            } catch (_: Exception) {
                current.copy(catalog = offline, notice = if (offline == null) {
                    "Не удалось загрузить каталог. Повторите попытку."
                } else {
                    "Не удалось обновить каталог. Показаны сохранённые данные."
                })
            }
        }
    }

    /**
     * Only for a new counter order on a loyalty site with no pending submission.
     */
    fun draftGuest(
        phone: String,
        name: String? = null,
        birth: String = ""
    ) {
        val api = api ?: return
        val current = state.value
        if (!current.orderMenu || current.appendTo != null || current.site?.counter != true ||
            current.site?.loyalty != true || current.pendingOrder) return
        // The counter draft has no order yet, so its guest is kept under id -1
        run { draftGuestAction(it, name, api, phone, birth) }
    }

    /**
     * Sends either the recovered body unchanged or a request built from the current draft. A bonus
     * guest is accepted only for a new counter loyalty order, when foundGuest pairs the guest with
     * DRAFT_GUEST and spend lies in 0..redeemLimit; with a limit of 300, spend 301 returns without
     * sending. pendingOrder is set and search results are cleared before the task starts.
     */
    fun submitOrder(guest: BonusGuest? = null, spend: Int = 0) {
        val current = state.value
        val api = api ?: return
        if (!current.orderMenu || current.employee?.role !in setOf("admin", "waiter") ||
            current.busy) return
        val key = orderScope(current)
        val recovered = prefs.getString(key, null)
        val draft = draftFor(current)
        val draftKey = draftKey(current)
        // Without recovery, an empty or unsendable draft does nothing.
        if (recovered == null && (draft.lines.isEmpty() || !current.canSend(draft))) return
        if (guest != null && (recovered != null || current.appendTo != null ||
                current.site?.counter != true || current.site?.loyalty != true ||
                current.foundGuest != (DRAFT_GUEST to guest) ||
                spend !in 0..guest.redeemLimit(current.site, draft.total))) return
        // A recovered body is sent as stored rather than rebuilt from the draft.
        val body = recovered ?: draft.toRequest(
            current.site?.counter == true,
            current.atTable(draft),
        ).apply {
            current.appendTo?.let { put("append_order_id", it) }
            guest?.let { put("phone", it.phone).put("bonus", spend) }
        }.toString()
        state.value = current.copy(
            pendingOrder = true,
            createdOrder = null,
            foundGuest = null,
            missingGuest = null,
        )
        run { submitOrder(it, recovered, key, body, api, draftKey, current) }
    }

    fun attemptOrder() = submitOrder()

    fun spend(guest: BonusGuest?, spend: Int, close: () -> Unit) = SubmitSpendAction(this, guest, spend, close)()

    /**
     * The vault stores the pin with the client's refresh value for the current host inside the
     * task, before pin is marked set.
     */
    fun enablePin(pin: String) {
        val api = api ?: return
        run {
            vault.save(it.host, pin, api.refresh)
            it.copy(pin = true)
        }
    }

    fun setPin(pin: String) = enablePin(pin)

    /**
     * Keeps host and site and reports whether the vault holds a pin for the host; it skips the
     * busy check, cancels the running job and drops the client, but keeps drafts.
     */
    fun lock() {
        val current = state.value
        if (current.host.isEmpty()) return
        work?.cancel()
        api = null
        state.value = AuthState(current.host, current.site, pin = vault.available(current.host))
    }

    /**
     * Drops the client and drafts and shows a signed-out state at once; the vault is cleared in a
     * task that again returns a bare state for the host and site.
     */
    fun logout() {
        if (state.value.busy) return
        api = null
        drafts.clear()
        state.value = AuthState(state.value.host, state.value.site)
        run {
            vault.clear()
            AuthState(it.host, it.site)
        }
    }

    fun cancelPin() = logout()

    /**
     * Returns to an empty state with no host, leaving drafts and the vault as they are.
     */
    fun back() {
        if (state.value.busy) return
        api = null
        state.value = AuthState()
    }
}
