/*
 * Drives a simulated till payment for the order held in session.simulatorPayment. The screen picks
 * which controls to show from the order flags and from the attempt and request states. It keeps
 * only two saveable selections of its own: the payment method and the simulated outcome. Both go
 * to the start callback. Every other action (back, refresh, reconcile, issue) is a caller-supplied
 * callback, and session.busy disables them while a request runs.
 */
package ru.ralvevex.pos

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.math.BigDecimal

/**
 * The opt-in is needed because FlowRow, used for both chip groups, is experimental layout API.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun SimulatorPaymentScreen(
    session: AuthState,
    back: () -> Unit,
    refresh: () -> Unit,
    start: (String, String) -> Unit,
    reconcile: () -> Unit,
    issue: (BoardOrder, String) -> Unit,
) {
    // When this is null, only the header, the notice and the refresh button render.
    val payment = session.simulatorPayment
    // rememberSaveable keeps both selections across configuration changes; the defaults are "card"
    // and "success".
    var method by rememberSaveable { mutableStateOf("card") }
    var scenario by rememberSaveable { mutableStateOf("success") }
    // Back is always consumed; it only navigates when no request is running.
    BackHandler { if (!session.busy) back() }
    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier.fillMaxWidth().padding(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The header button is also disabled while busy, matching the BackHandler guard, so
            // neither path can leave mid-request.
            IconButton(onClick = back, enabled = !session.busy) {
                Icon(Icons.Default.ArrowBack, "Назад")
            }
            Text(
                "Тестовый расчёт",
                fontFamily = display,
                fontSize = 21.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        HorizontalDivider(color = divider)
        if (session.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        // The Box centres a scrolling column capped at 680dp, so wide screens get a fixed-width
        // form rather than a stretched one.
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
            Column(
                Modifier.widthIn(max = 680.dp)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                Text("Имитация кассы", color = muted)
                payment?.let { current ->
                    val order = current.order
                    Text(order.title, fontSize = 23.sp, fontWeight = FontWeight.Bold)
                    // The attempt amount is shown only when it is non-null and the state is "paid"
                    // or "reconcile"; otherwise the order's payable is shown. For example, a
                    // "declined" attempt with an amount still displays order.payable.
                    Text(
                        rubles(
                            BigDecimal(
                                current.attemptAmount
                                    ?.takeIf { current.state in setOf("paid", "reconcile") }
                                    ?: order.payable
                            )
                        ),
                        color = orange,
                        fontSize = 36.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    // The attempt number line appears only when attemptId is non-null.
                    current.attemptId?.let { Text("Попытка №$it", color = muted) }
                    // This branch is tested first, so a paid order never shows reconcile or start
                    // controls, whatever the attempt state says.
                    if (order.paid) {
                        Text("Тестовая оплата подтверждена", color = success)
                        // Comparing to true treats a null site as not a counter. The button also
                        // needs an open, ready order.
                        if (session.site?.counter == true && order.ready && order.status == "open") {
                            // It passes order.payMethod, not the method chip chosen on this
                            // screen. It stays disabled until boardFresh is true.
                            Button(
                                onClick = { issue(order, order.payMethod) },
                                Modifier.heightIn(min = 52.dp),
                                enabled = !session.busy && session.boardFresh,
                            ) { Text("ВЫДАН", fontWeight = FontWeight.Bold) }
                        }
                    } else if (current.state == "reconcile") {
                        // An unknown outcome blocks any new attempt. The reconcile button is shown
                        // only when canReconcile allows it, so otherwise the user can only
                        // refresh.
                        Text("Результат расчёта неизвестен. Сначала сверьте попытку.", color = boardInProgress)
                        if (current.canReconcile) {
                            Button(
                                onClick = reconcile,
                                Modifier.heightIn(min = 52.dp),
                                enabled = !session.busy,
                            ) { Text("СВЕРИТЬ ОПЛАТУ", fontWeight = FontWeight.Bold) }
                        }
                    } else if (current.request?.state == "stale") {
                        // The request-state checks come before the ready check, so a stale or
                        // declined request hides the start controls even for a ready, open order.
                        Text("Заказ изменился. Запросите расчёт заново в браузере.", color = stop)
                    } else if (current.request?.state == "declined") {
                        Text("Тестовый расчёт отклонён. Новый запрос создаётся в браузере.", color = stop)
                    } else if (order.ready && order.status == "open" && !order.paymentPending) {
                        // A declined attempt, unlike a declined request, still allows a retry; the
                        // message is shown above the controls.
                        if (current.state == "declined") {
                            Text("Тестовый расчёт отклонён", color = stop)
                        }
                        Text("Способ оплаты", color = muted)
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            FilterChip(
                                selected = method == "card",
                                onClick = { method = "card" },
                                label = { Text("Карта") },
                                enabled = !session.busy,
                                modifier = Modifier.heightIn(min = 52.dp),
                            )
                            FilterChip(
                                selected = method == "cash",
                                onClick = { method = "cash" },
                                label = { Text("Наличные") },
                                enabled = !session.busy,
                                modifier = Modifier.heightIn(min = 52.dp),
                            )
                        }
                        Text("Результат имитатора", color = muted)
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // The first element of each pair is the value passed to start; the
                            // second is only the chip label.
                            listOf(
                                "success" to "Успех",
                                "declined" to "Отказ",
                                "lost" to "Потеря ответа после списания",
                            ).forEach { (value, label) ->
                                FilterChip(
                                    selected = scenario == value,
                                    onClick = { scenario = value },
                                    label = { Text(label) },
                                    enabled = !session.busy,
                                    modifier = Modifier.heightIn(min = 52.dp),
                                )
                            }
                        }
                        // Arguments go in the order scenario, then method, matching the start
                        // parameter order.
                        Button(
                            onClick = { start(scenario, method) },
                            Modifier.heightIn(min = 52.dp),
                            enabled = !session.busy,
                        ) { Text("ПРОБИТЬ", fontWeight = FontWeight.Bold) }
                    } else if (order.paymentPending) {
                        Text("По заказу уже идёт расчёт.", color = boardInProgress)
                    } else {
                        // This fallback covers orders that are not ready, not open, not paid and
                        // not pending.
                        Text("Тестовый расчёт доступен для готового заказа.", color = muted)
                    }
                }
                // The notice renders whether or not a payment is loaded, in the stop colour.
                session.notice?.let { Text(it, color = stop) }
                // Refresh is always present, so the user can reload after any state, including a
                // null payment.
                TextButton(onClick = refresh, enabled = !session.busy) { Text("ОБНОВИТЬ") }
            }
        }
    }
}
