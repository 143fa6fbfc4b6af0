package ru.ralvevex.pos

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.math.BigDecimal
import java.time.Instant
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun OrdersBoard(
    session: AuthState,
    back: () -> Unit,
    refresh: (Boolean) -> Unit,
    create: () -> Unit,
    openTable: (String) -> Unit,
    add: (BoardOrder) -> Unit,
    showDetails: (Long?) -> Unit,
    history: (Boolean) -> Unit,
    move: (BoardOrder, String, String) -> Unit,
    issue: (BoardOrder, String) -> Unit,
    prepay: (BoardOrder, String) -> Unit,
    remove: (BoardOrder, BoardItem, String) -> Unit,
    simulate: (BoardOrder) -> Unit,
    openPaymentQueue: () -> Unit,
    register: AuthModel,
) {
    var hallView by rememberSaveable { mutableStateOf(HallView.TABLES) }
    var selected by rememberSaveable { mutableStateOf(BoardStage.lanes.first()) }
    var query by rememberSaveable { mutableStateOf("") }
    var issueId by rememberSaveable { mutableStateOf<Long?>(null) }
    var takingPrepay by rememberSaveable { mutableStateOf(false) }
    val tableList = rememberLazyGridState()
    val historyList = rememberLazyGridState()
    val searchList = rememberLazyListState()
    // Each stage gets its own list state, identified by key, so every lane keeps its scroll
    // position across tab switches. getValue never fails because every entry is in the map.
    val laneLists = BoardStage.entries.associateWith { key(it) { rememberLazyListState() } }
    val scroll = rememberCoroutineScope()
    var now by remember { mutableStateOf(Instant.now()) }
    // The polling loop restarts only when session.host changes, so it reads refresh through this
    // holder to call the latest lambda instead of the one captured when the loop started.
    val latestRefresh by rememberUpdatedState(refresh)

    // Ticks the card clocks and polls the board every 10 seconds.
    LaunchedEffect(session.host) {
        // The first pass runs immediately, so the board refreshes on entry and on every host
        // change, then every 10 seconds.
        while (true) {
            now = Instant.now()
            // Polls pass true, while the refresh button passes false.
            latestRefresh(true)
            delay(10_000L)
        }
    }

    // Back closes the issue dialog first, then the open order. It leaves the board only when not
    // busy and is swallowed otherwise.
    BackHandler {
        if (issueId != null) {
            issueId = null
        } else if (session.detailsId != null) {
            showDetails(null)
        } else if (!session.busy) {
            back()
        }
    }

    val orders = session.orders ?: emptyList()
    val filtered = orders.filter { matchesBoardQuery(it, query) }
    // History lists the most recently closed orders first. The open board keeps the list order.
    val shown = if (session.issuedOnly) filtered.sortedByDescending { it.closedAt } else filtered
    val lanes = shown.groupBy { BoardStage.of(it) }

    // The == true and == false comparisons treat a missing site as neither counter nor manual.
    // manual is set only when register is explicitly false.
    val counter = session.site?.counter == true
    val manual = session.site?.register == false
    val hallRegister = session.site?.hallRegister == true
    val hallAqsi = session.site?.hallAqsi == true
    val simulator = session.site?.paymentSimulator == true
    // Payment actions need a fresh board and no payment check in progress.
    val paymentReady = session.boardFresh && session.paymentCheck == null
    // Hall features apply only outside counter mode, outside history and when no shift order is
    // open.
    val hallActive = !counter && !session.issuedOnly && !session.shiftOrderOpen
    val enabled = !session.busy && paymentReady
    // The serving queue is built only in hall mode. Elsewhere both its chip count and its alert
    // input are empty.
    val queue = if (hallActive) servings(session.servingOrders ?: emptyList(), session.site) else emptyList()

    // The alert waits until serving orders have loaded. An empty loaded list still reaches it.
    if (hallActive && session.servingOrders != null) {
        ServingAlert(queue)
    }

    var bill by remember { mutableStateOf<TableBill?>(null) }
    var bonusId by remember { mutableStateOf<Long?>(null) }
    val requests = session.requests ?: emptyList()
    // Hall mode watches requests and counter mode watches non-unpaid orders for new arrivals.
    // History passes null, so nothing counts as fresh there.
    val fresh = rememberArrivals(
        if (!session.issuedOnly) {
            if (!counter) session.requests else session.orders?.filter { it.status != "unpaid" }
        } else {
            null
        }
    )
    // Unlike the saveable state above, bill, bonusId and editing live in plain remember and reset
    // when the activity is recreated.
    var editing by remember { mutableStateOf<Pair<BoardOrder, HallEdit>?>(null) }

    // The edit dialog shows only in hall mode. If hall mode lapses, editing stays set and the
    // dialog returns when hall mode does.
    editing?.takeIf { hallActive }?.let { (order, edit) ->
        HallEditDialog(order, edit, session, { editing = null }) { action ->
            editing = null
            register.changeHall(order, action)
        }
    }

    // This is re-checked on every composition. The dialog disappears as soon as the order no
    // longer qualifies, even though bonusId is still set.
    val bonusOrder = orders.firstOrNull { it.id == bonusId && canUseHallBonus(it, session) }
    val bonusButton: @Composable (BoardOrder) -> Unit = { row ->
        if (canUseHallBonus(row, session)) {
            HallBonusButton(row, enabled) {
                // The guest search is cleared both when the dialog opens and when it closes, so
                // each bonus dialog starts without an earlier search.
                register.clearGuestSearch()
                bonusId = row.id
            }
        }
    }

    // The bonus dialog takes precedence over table payment. bill stays set, so the payment dialog
    // reappears when the bonus dialog closes.
    if (hallActive && bonusOrder != null) {
        // Keying by order id gives each order its own dialog state.
        key(bonusOrder.id) {
            BonusDialog(bonusOrder, session, register, enabled) {
                register.clearGuestSearch()
                bonusId = null
            }
        }
    } else if (hallActive) {
        bill?.let { open ->
            val snapshot = tableBill(orders, open.table)
            // Payment runs only while the bill recomputed from current orders equals the one the
            // user opened. Any difference shows the notice below instead.
            if (snapshot != null && snapshot == open) {
                TablePayment(
                    snapshot,
                    enabled,
                    { bill = null },
                    hallRegister,
                    { id -> orders.firstOrNull { it.id == id }?.let { bonusButton(it) } },
                    { method, amount ->
                        bill = null
                        // The snapshot is what was compared, so it is the one that gets settled.
                        register.settleTable(snapshot, method, amount)
                    },
                )
            } else {
                // The table changed while the bill was open.
                AlertDialog(
                    onDismissRequest = { bill = null },
                    confirmButton = { TextButton(onClick = { bill = null }) { Text("Закрыть") } },
                    title = { Text("Счёт изменился") },
                    text = { Text("Заказы стола обновились. Откройте расчёт заново.") },
                )
            }
        }
    }

    val details = orders.firstOrNull { it.id == session.detailsId }
    // The receipt dialog disappears as soon as the order is paid or stops waiting for the
    // register.
    val receiptCheck = orders.firstOrNull { it.id == session.receiptCheck && it.kassaWaiting && !it.paid }

    if (receiptCheck != null) {
        // The chosen method is saved per order id and has no default, so "Провести" stays disabled
        // until a method is picked.
        var method by rememberSaveable(receiptCheck.id) { mutableStateOf<String?>(null) }
        AlertDialog(
            onDismissRequest = register::dismissReceiptCheck,
            confirmButton = {
                Button(
                    onClick = { method?.let { register.settleReceiptCheck(receiptCheck, it) } },
                    enabled = method != null && !session.busy && paymentReady,
                ) { Text("Провести") }
            },
            dismissButton = {
                TextButton(onClick = { register.dismissReceiptCheck() }) { Text("Отмена") }
            },
            title = { Text("Чек на кассе") },
            text = {
                Column(Modifier.selectableGroup()) {
                    Text(
                        "${receiptCheck.title} · ${rubles(BigDecimal(receiptCheck.payable))}",
                        fontWeight = FontWeight.SemiBold,
                    )
                    Spacer(Modifier.height(8.dp))
                    Text("Если на aQsi уже есть чек по этому заказу, выберите способ оплаты из чека.")
                    for ((value, label) in listOf("cash" to "Наличными", "card" to "Картой")) {
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .heightIn(min = 48.dp)
                                .selectable(
                                    selected = method == value,
                                    role = Role.RadioButton,
                                    onClick = { method = value },
                                ),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // onClick is null so the row's selectable handles both the click and
                            // the radio semantics.
                            RadioButton(selected = method == value, onClick = null)
                            Spacer(Modifier.width(10.dp))
                            Text(label)
                        }
                    }
                }
            },
        )
    }

    // A prepayment applies only to an unpaid order. A normal issue needs a ready order with status
    // "open". Paid, delivery and payment-pending orders never qualify.
    val toIssue = orders.firstOrNull {
        it.id == issueId && !it.paid && !it.delivery && !it.paymentPending &&
            if (takingPrepay) it.status == "unpaid" else it.ready && it.status == "open"
    }

    // The order left the issuable state, so the dialog closes itself.
    if (issueId != null && toIssue == null) {
        // Clearing issueId inside an effect keeps the state write out of composition. The effect
        // is keyed on the id, so it runs once per stale id.
        LaunchedEffect(issueId) { issueId = null }
    }

    // The method dialog exists only in manual mode outside history. Elsewhere issueId can be set,
    // but no dialog is shown.
    if (toIssue != null && manual && !session.issuedOnly) {
        // The dialog state is cleared first. takingPrepay is read at the moment of the click to
        // pick prepay or issue.
        val submit: (String) -> Unit = {
            issueId = null
            (if (takingPrepay) prepay else issue)(toIssue, it)
        }
        AlertDialog(
            onDismissRequest = { issueId = null },
            confirmButton = {
                TextButton(onClick = { submit("cash") }, enabled = !session.busy && paymentReady) {
                    Text("Наличными")
                }
            },
            dismissButton = {
                TextButton(onClick = { submit("card") }, enabled = !session.busy && paymentReady) {
                    Text("Картой")
                }
            },
            title = { Text(if (takingPrepay) "Отметить предоплату" else "Выдать заказ") },
            text = {
                Text(
                    "${toIssue.title} · ${rubles(BigDecimal(toIssue.payable))}" +
                        "\nУкажите, как гость уже оплатил заказ."
                )
            },
        )
    }

    // An open order replaces the whole board.
    if (details != null) {
        val atTable = !counter && details.table.isNotBlank()
        key(details.id) {
            OrderScreen(
                details,
                atTable,
                counter,
                session.busy,
                session.notice,
                session.removalError,
                session.boardMessage,
                session.issuedOnly,
                session.shiftOrderOpen,
                manual,
                paymentReady,
                session.employee?.role == "admin",
                session.site,
                { register.readyAtRegister(details, it) },
                { showDetails(null) },
                { add(details) },
                {
                    // A paid order is issued at once with its recorded method. An unpaid one opens
                    // the method dialog.
                    if (details.paid) {
                        issue(details, details.payMethod)
                    } else {
                        // Reset here because a card's prepay action may have left the flag set.
                        takingPrepay = false
                        issueId = details.id
                    }
                },
                { line, code -> remove(details, line, code) },
                if (simulator) ({ simulate(details) }) else null,
                register::serveStation,
                { editing = details to it },
                { bonusButton(details) },
            ) {
                if (hallActive && atTable) {
                    val current = tableBill(orders, details.table)
                    // In hall register mode, cash actions show for an unpaid order unless aQsi is
                    // on and the table bill covers only this one order. In that case the table
                    // payment button handles it.
                    if (!simulator && hallRegister && !details.paid &&
                        (!hallAqsi || current == null || current.orders.size > 1)
                    ) {
                        OrderCashActions(details, session, register, enabled)
                    }
                    // The table-change button shows only without a hall register or simulator, and
                    // only when there is no table bill or the bill covers more than one order.
                    if (!hallRegister && !simulator && details.hallOpen && !details.delivery &&
                        (current == null || current.orders.size > 1)
                    ) {
                        OutlinedButton(
                            onClick = { editing = details to HallEdit.TABLE },
                            modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp).heightIn(min = 54.dp),
                            enabled = enabled,
                        ) { Text("Стол ${details.table}") }
                    }
                    // Simulator order: an unpaid order gets a test payment first. A paid order on
                    // a table with other unpaid orders only shows a notice. Otherwise the table
                    // bill is paid. Without a bill, the user waits for the register.
                    if (simulator && !details.paid) {
                        Button(
                            onClick = { simulate(details) },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = enabled,
                        ) { Text("Тестовая оплата") }
                    } else if (current != null && simulator && current.orders.any { !it.paid }) {
                        Text("Подтвердите тестовую оплату остальных заказов стола", color = BoardInProgress)
                    } else if (current != null) {
                        Button(
                            onClick = { bill = current },
                            modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
                            enabled = enabled,
                        ) { Text("Оплатить стол ${current.table}") }
                    } else {
                        Text("Дождитесь завершения расчёта на кассе", color = BoardInProgress)
                    }
                } else {
                    if (counter && !session.issuedOnly && !session.shiftOrderOpen) {
                        if (!details.paid && details.paymentTiming == "after" && !details.ready) {
                            Text("Оплата после приготовления", color = BoardInProgress)
                        }
                        PrepActions(details, enabled) { from, to -> move(details, from, to) }
                    }
                    session.lanNotice?.let { Text(it, color = BoardInProgress) }
                    OrderCashActions(details, session, register, !session.busy && paymentReady)
                }
            }
        }
        // Returning here skips the whole board while an order is open.
        return
    }

    val card: @Composable (BoardOrder) -> Unit = { row ->
        CompactCard(
            row,
            now,
            !session.busy,
            counter,
            session.issuedOnly,
            manual,
            paymentReady,
            { showDetails(row.id) },
            { from, to -> move(row, from, to) },
            {
                if (row.paid) {
                    issue(row, row.payMethod)
                } else {
                    takingPrepay = false
                    issueId = row.id
                }
            },
            {
                // The prepay path uses the same dialog as issuing, switched by takingPrepay.
                takingPrepay = true
                issueId = row.id
            },
            counter && row.id in fresh,
            if (simulator) ({ simulate(row) }) else null,
        ) {
            OrderCashActions(row, session, register, !session.busy && paymentReady)
        }
    }

    Column(Modifier.fillMaxSize().imePadding()) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = back, enabled = !session.busy) {
                Icon(Icons.Default.ArrowBack, contentDescription = "Назад")
            }
            Column(Modifier.weight(1f)) {
                Text(
                    if (session.issuedOnly) {
                        if (counter) "Выданные" else "Закрытые счета"
                    } else {
                        if (counter) "Стойка" else "Открытые заказы"
                    },
                    fontSize = 21.sp,
                    fontWeight = FontWeight.ExtraBold,
                    fontFamily = Display,
                )
                Text(
                    session.site?.name ?: session.host,
                    color = Muted,
                    fontSize = 13.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
            if (counter && !session.issuedOnly) {
                // The last fresh order in list order gets the quick-open button. Its label falls
                // back to the id when there is no number.
                orders.lastOrNull { it.id in fresh }?.let { arrival ->
                    Button(
                        onClick = { showDetails(arrival.id) },
                        modifier = Modifier.heightIn(min = 50.dp),
                        enabled = !session.busy,
                    ) { Text("Открыть №${arrival.number ?: arrival.id}") }
                }
            }
            if ((counter || session.site?.lanPayment == true) && session.site?.lan == true &&
                !session.issuedOnly && session.orders != null
            ) {
                LanSettings(session, register)
            }
            if (simulator && session.binding?.state == "mine" && !session.issuedOnly) {
                TextButton(onClick = openPaymentQueue, enabled = !session.busy) { Text("Очередь оплат") }
            }
            // Switching between open and history also clears the search.
            OutlinedButton(
                onClick = {
                    query = ""
                    history(!session.issuedOnly)
                },
                modifier = Modifier.heightIn(min = 50.dp),
                enabled = !session.busy,
                shape = RoundedCornerShape(12.dp),
            ) {
                Text(
                    if (session.issuedOnly) "Открытые"
                    else if (counter) "Выданные"
                    else "Закрытые счета"
                )
            }
            IconButton(onClick = { refresh(false) }, enabled = !session.busy) {
                Icon(Icons.Default.Refresh, contentDescription = "Обновить")
            }
        }
        HorizontalDivider(color = Divider)
        // The progress bar shows only on the first load, before any orders exist.
        if (session.busy && session.orders == null) {
            LinearProgressIndicator(Modifier.fillMaxWidth())
        }
        session.notice?.let {
            Text(it, Modifier.padding(horizontal = 16.dp, vertical = 6.dp), color = Stop)
        }
        session.boardMessage?.let {
            Text(it, Modifier.padding(horizontal = 16.dp, vertical = 6.dp), color = Success)
        }
        session.lanNotice?.let {
            Text(it, Modifier.padding(horizontal = 16.dp), color = BoardInProgress)
        }
        session.evotorNotice?.let {
            Text(it, Modifier.padding(horizontal = 16.dp, vertical = 6.dp), color = Stop)
        }
        // session.site is known non-null here because kassaPayment compared true.
        if (!session.issuedOnly && counter && session.site?.kassaPayment == true && !session.site.evotorCloud &&
            orders.any { it.kassaWaiting && !it.evotorCloud }
        ) {
            TextButton(onClick = register::resyncKassa, enabled = !session.busy && paymentReady) {
                Text("Повторить отправку на кассу")
            }
        }

        BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
            // 820 dp enables lanes side by side. 1080 dp also fits a separate payment lane, e.g.
            // 900 dp gives lanes without it.
            val wide = maxWidth >= 820.dp
            val extraWide = maxWidth >= 1080.dp
            // The map falls back to the table list when the hall is empty. hallView itself is left
            // unchanged, so a saved MAP choice comes back once the hall arrives.
            val view = hallView.takeUnless { it == HallView.MAP && session.hall.isEmpty() } ?: HallView.TABLES
            Column(Modifier.fillMaxSize()) {
                if (!counter && !session.issuedOnly) {
                    Row(
                        Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 12.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        for (option in HallView.entries.filter { it != HallView.MAP || session.hall.isNotEmpty() }) {
                            FilterChip(
                                selected = view == option,
                                onClick = { hallView = option },
                                label = {
                                    Text(
                                        when (option) {
                                            HallView.TABLES -> "Столы"
                                            HallView.MAP -> "Схема зала"
                                            HallView.BOARD -> "Кухня"
                                            HallView.REQUESTS -> "Заявки · ${requests.size}"
                                            else -> "Выдача · ${queue.size}"
                                        }
                                    )
                                },
                                modifier = Modifier.heightIn(min = 52.dp),
                            )
                        }
                    }
                }
                if (!counter && !session.issuedOnly && view != HallView.BOARD) {
                    if (view == HallView.REQUESTS) {
                        LazyVerticalGrid(
                            columns = GridCells.Adaptive(310.dp),
                            modifier = Modifier.fillMaxSize(),
                            contentPadding = PaddingValues(12.dp),
                            verticalArrangement = Arrangement.spacedBy(12.dp),
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                        ) {
                            items(requests, key = { it.id }) { order ->
                                RequestCard(order, order.id in fresh, enabled) { editing = order to it }
                            }
                        }
                    } else if (view == HallView.SERVE) {
                        ServingQueue(queue, enabled, register::serveStation)
                    } else {
                        // Orders without a table are left out of per-table grouping.
                        val byTable = orders.filter { it.table.isNotBlank() }.groupBy { it.table }
                        if (view == HallView.MAP) {
                            HallMap(session.hall, orders, !session.busy) { table ->
                                val tableOrders = byTable[table].orEmpty()
                                // Tapping an empty table starts a new order there. A table with
                                // one order opens it. A table with several orders switches to the
                                // table list and scrolls to it, with an unknown table going to the
                                // top.
                                if (tableOrders.isEmpty()) {
                                    openTable(table)
                                } else if (tableOrders.size == 1) {
                                    showDetails(tableOrders.first().id)
                                } else {
                                    hallView = HallView.TABLES
                                    scroll.launch {
                                        tableList.animateScrollToItem(session.tables.indexOf(table).coerceAtLeast(0))
                                    }
                                }
                            }
                        } else {
                            TableList(
                                session.tables,
                                byTable,
                                tableList,
                                !session.busy,
                                openTable,
                                showDetails,
                                enabled,
                                simulator,
                            ) { bill = it }
                        }
                    }
                } else {
                    Row(
                        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        if (wide && session.issuedOnly) {
                            Text(
                                "За сегодня · ${shown.size}",
                                Modifier.weight(1f),
                                fontSize = 18.sp,
                                fontWeight = FontWeight.Bold,
                            )
                        }
                        TabletSearch(
                            query,
                            if (counter) "Номер заказа, блюдо или исполнитель" else "Номер, стол или блюдо",
                            Modifier.weight(1f),
                        ) { query = it }
                        if (wide && !session.issuedOnly) {
                            Button(
                                onClick = create,
                                modifier = Modifier.heightIn(min = 56.dp).widthIn(min = 184.dp),
                                enabled = !session.busy,
                                shape = RoundedCornerShape(10.dp),
                            ) { Text("Новый заказ") }
                        }
                    }
                    if (session.issuedOnly) {
                        if (shown.isEmpty() && !session.busy) {
                            EmptyBoard(
                                if (query.isBlank()) "Пока нет закрытых заказов" else "Ничего не найдено",
                                if (query.isBlank()) "Здесь появятся оплаченные за сегодня заказы."
                                else "Измените запрос или очистите поиск.",
                            )
                        }
                        LazyVerticalGrid(
                            columns = GridCells.Adaptive(290.dp),
                            modifier = Modifier.weight(1f),
                            state = historyList,
                            contentPadding = PaddingValues(12.dp),
                            verticalArrangement = Arrangement.spacedBy(10.dp),
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            items(shown, key = { it.id }) { card(it) }
                        }
                    } else if (wide && (extraWide || selected != BoardStage.PAYMENT)) {
                        val paymentCount = lanes[BoardStage.PAYMENT].orEmpty().size
                        // Only the widest layout has room for a separate payment lane.
                        val paymentLane = paymentCount > 0 && extraWide
                        // A wide but not extra-wide layout has no payment lane. This button
                        // selects PAYMENT, and that selection sends the layout to the single-lane
                        // branch below.
                        if (paymentCount > 0 && !paymentLane) {
                            TextButton(onClick = { selected = BoardStage.PAYMENT }) {
                                Text("Ожидают оплаты · $paymentCount")
                            }
                        }
                        Row(
                            Modifier.weight(1f).fillMaxWidth().padding(horizontal = 12.dp),
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            // The payment lane, when present, comes first.
                            for (stage in if (paymentLane) listOf(BoardStage.PAYMENT) + BoardStage.lanes else BoardStage.lanes) {
                                val laneOrders = lanes[stage] ?: emptyList()
                                Column(
                                    Modifier
                                        .weight(1f)
                                        .fillMaxHeight()
                                        .background(Panel, RoundedCornerShape(12.dp))
                                ) {
                                    LaneHeader(stage, laneOrders.size)
                                    BoardList(laneOrders, Modifier.weight(1f), laneLists.getValue(stage), card)
                                }
                            }
                        }
                    } else if (!wide && query.isNotBlank()) {
                        Text(
                            "Найдено: ${shown.size}",
                            Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
                            color = Muted,
                        )
                        // On a narrow screen a search shows matches from all lanes in one list.
                        BoardList(shown, Modifier.weight(1f), searchList, card)
                    } else {
                        // The payment tab appears when payment orders exist or PAYMENT is already
                        // selected. This keeps tabs.indexOf(selected) from returning -1 after the
                        // last payment order leaves.
                        val tabs = if (!lanes.containsKey(BoardStage.PAYMENT) && selected != BoardStage.PAYMENT) {
                            BoardStage.lanes
                        } else {
                            BoardStage.lanes + BoardStage.PAYMENT
                        }
                        if (wide) {
                            // On a wide screen this branch is reached only with PAYMENT selected.
                            // Resetting to the first lane brings back the multi-lane layout.
                            TextButton(onClick = { selected = BoardStage.lanes.first() }) { Text("Все этапы") }
                        } else {
                            ScrollableTabRow(selectedTabIndex = tabs.indexOf(selected), edgePadding = 12.dp) {
                                for (stage in tabs) {
                                    Tab(selected = selected == stage, onClick = { selected = stage }) {
                                        LaneHeader(stage, lanes[stage].orEmpty().size)
                                    }
                                }
                            }
                        }
                        // Keying by stage swaps the list composable when the tab changes, so each
                        // stage uses its own scroll state.
                        key(selected) {
                            BoardList(
                                lanes[selected] ?: emptyList(),
                                Modifier.weight(1f),
                                laneLists.getValue(selected),
                                card,
                            )
                        }
                    }
                    if (!wide && !session.issuedOnly) {
                        Button(
                            onClick = create,
                            modifier = Modifier.fillMaxWidth().padding(12.dp).heightIn(min = 50.dp),
                            enabled = !session.busy,
                            shape = RoundedCornerShape(10.dp),
                        ) { Text("Новый заказ") }
                    }
                }
            }
        }
    }
}
