/*
 * Shows the order board for one preparation station. Each order is cut down to that station's
 * items and sorted into three lanes by item status; wide screens show the lanes side by side and
 * narrow screens show them as tabs. StationScreen polls through refresh, rebuilds the lanes from
 * session.stationOrders on every recomposition, and passes each lane to StationOrders, which draws
 * one card per order and leaves the card body to StationOrderContent. The screen keeps only UI
 * state: the selected tab, a scroll state per lane and a clock value. Actions go out through the
 * change and ready callbacks.
 */
package ru.ralvevex.pos

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Lane titles, where the position in this list is the lane key. The 0/1/2 keys from the groupBy
 * below, the entries of lists and the selected tab index all rely on this order.
 */
val stages =
    listOf(
        "Новые",
        "В работе",
        "Готовы",
    )

@Composable
fun StationScreen(
    session: AuthState,
    back: () -> Unit,
    refresh: (Boolean) -> Unit,
    change: (BoardOrder, BoardItem) -> Unit,
    ready: (BoardOrder) -> Unit,
) {
    // Throws IllegalStateException when session.station is null, so this screen must only be shown
    // once a station is set.
    val station = checkNotNull(session.station)
    // Keying by station discards the remembered arrivals when the station changes, so highlights
    // never carry over from another station.
    val arrivals = key(station) { rememberArrivals(session.stationOrders) }
    // One scroll state per lane, kept here rather than inside the lane. Each lane therefore keeps
    // its position across tab switches, and all lanes start fresh when the station changes.
    val lists = stages.map { key(station, it) { rememberLazyListState() } }
    val scope = rememberCoroutineScope()
    // Updated only by the polling loop, so the value passed down to the cards advances in
    // five-second steps rather than continuously.
    val now =
        remember {
            mutableStateOf(Instant.now())
        }
    // Saveable, so the chosen tab survives configuration changes such as rotation.
    val selected = rememberSaveable { mutableIntStateOf(0) }
    // Lets the long-running loop call the newest refresh lambda without restarting the effect each
    // time the caller passes a new one.
    val latestRefresh = rememberUpdatedState(refresh)

    // Polls the board every five seconds while this station is shown.
    LaunchedEffect(station) {
        // The first refresh fires immediately on entry. The loop ends only when the effect is
        // cancelled, which happens when the station changes or the screen leaves composition;
        // cancellation takes effect at delay.
        while (true) {
            now.value = Instant.now()
            latestRefresh.value(true)
            delay(5_000)
        }
    }
    // While busy, a back press is consumed and does nothing.
    BackHandler { if (!session.busy) back() }

    // Lane 0: every item still new, lane 2: everything ready, lane 1: the rest.
    val grouped =
        (session.stationOrders ?: emptyList())
            .mapNotNull { order ->
                order.copy(
                    items =
                        order.items.filter {
                            // Only this station's items are kept, and takeIf drops any order left
                            // with none. Every grouped order therefore has at least one item.
                            it.station == station
                        },
                ).takeIf { it.items.isNotEmpty() }
            }
            .groupBy { order ->
                when {
                    // With a non-empty item list, "all ready" and "all new" cannot both hold. For
                    // example, statuses [new, new] go to 0, [ready] to 2 and [new, ready] to 1. A
                    // lane with no orders has no key at all, which is why lookups below use
                    // orEmpty.
                    order.items.all { it.status == "ready" } -> 2
                    order.items.all { it.status == "new" } -> 0
                    else -> 1
                }
            }
    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier.fillMaxWidth().padding(8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton({ back() }, enabled = !session.busy) { Text("‹", fontSize = 22.sp) }
            Column(Modifier.weight(1f), Arrangement.Top, Alignment.Start) {
                Text(
                    text =
                        if (station ==
                            "kitchen"
                        ) {
                            "Кухня"
                        } else {
                            "Бар"
                        },
                    fontFamily = display,
                    fontWeight = FontWeight.ExtraBold,
                    fontSize = 21.sp,
                )
            }
            // Jump to the most recently arrived order.
            val link = (session.stationOrders ?: emptyList()).lastOrNull { arrivals.contains(it.id) }
            // link comes from the unfiltered stationOrders, so it may have no items for this
            // station. In that case no lane contains it, tab is null and no button is shown.
            val tab = grouped.entries.firstOrNull {
                link != null &&
                    it.value.any { x -> x.id == link.id }
            }
            if (link != null && tab != null) Button(
                {
                    // Switches tabs first, then scrolls that lane to the order. The index matches
                    // the row position because the lane shows this same grouped list. In the wide
                    // layout, changing the tab has no visible effect but the scroll still runs.
                    selected.intValue = tab.key
                    val index =
                        tab.value.indexOfFirst { it.id == link.id }
                    scope.launch { lists[tab.key].animateScrollToItem(index) }
                },
                Modifier.heightIn(min = 50.dp),
            ) {
                Text("К заказу №${link.id}")
            }
            // Manual refresh passes false where the polling loop passes true.
            IconButton(
                { refresh(false) },
                enabled = !session.busy,
            ) { Text("↻", fontSize = 20.sp) }
        }
        HorizontalDivider(color = divider)
        // The bar appears only while the first load is in progress and no board exists yet. Later
        // refreshes keep the old board on screen without it.
        if (session.busy && session.stationOrders == null) {
            LinearProgressIndicator(Modifier.fillMaxWidth())
        }
        session.notice?.let {
            Text(
                text = it,
                modifier = Modifier.padding(12.dp),
                color = stop,
            )
        }
        BoxWithConstraints(
            Modifier.weight(1f).fillMaxWidth(),
        ) {
            // A width of 820 dp or more shows all three lanes in a row. For example, 800 dp falls
            // back to tabs.
            if (maxWidth >= 820.dp) {
                Row(
                    Modifier.fillMaxSize().padding(12.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    stages.forEachIndexed { index, title ->
                        Column(Modifier.weight(1f).fillMaxHeight()) {
                            Text(
                                "$title · ${grouped[index].orEmpty().size}",
                                fontWeight = FontWeight.Bold,
                            )
                            StationOrders(
                                lists[index],
                                grouped[index].orEmpty(),
                                !session.busy,
                                change,
                                ready,
                                station,
                                now.value,
                                arrivals,
                            )
                        }
                    }
                }
            } else {
                Column(
                    Modifier.fillMaxSize()
                        .padding(horizontal = 12.dp),
                ) {
                    TabRow(selected.intValue) {
                        stages.forEachIndexed { index, title ->
                            Tab(
                                selected.intValue ==
                                    index,
                                { selected.intValue = index },
                                text = {
                                    Text(
                                        "$title · ${grouped[index].orEmpty().size}",
                                    )
                                },
                            )
                        }
                    }
                    // Keying by the tab index rebuilds the lane content when the tab changes, so
                    // item composition from one lane is never reused for another. The scroll
                    // position still comes from lists.
                    key(selected.intValue) {
                        StationOrders(
                            lists[selected.intValue],
                            grouped[selected.intValue].orEmpty(),
                            !session.busy,
                            change,
                            ready,
                            station,
                            now.value,
                            arrivals,
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun StationOrders(
    state: LazyListState,
    list: List<BoardOrder>,
    enabled: Boolean,
    change: (BoardOrder, BoardItem) -> Unit,
    ready: (BoardOrder) -> Unit,
    station: String,
    now: Instant,
    fresh: Set<Long>,
) {
    LazyColumn(
        state = state,
        verticalArrangement = Arrangement.spacedBy(8.dp),
        contentPadding =
            PaddingValues(
                horizontal = 0.dp,
                vertical = 10.dp,
            ),
    ) {
        // Keying rows by order id keeps each card tied to its order when polling reorders or
        // removes rows.
        items(list, key = { it.id }) { order ->
            val isNew = fresh.contains(order.id)
            // Orders in the arrivals set get a 3 dp border in the stop colour. All other cards get
            // no border.
            Card(
                border =
                    if (isNew) {
                        BorderStroke(
                            3.dp,
                            stop,
                        )
                    } else {
                        null
                    },
            ) {
                StationOrderContent(order, station, now, enabled, change, ready)
            }
        }
    }
}

@Composable
internal fun StationOrderContent(
    order: BoardOrder,
    station: String,
    now: Instant,
    enabled: Boolean,
    change: (BoardOrder, BoardItem) -> Unit,
    ready: (BoardOrder) -> Unit,
) {
    Column(
        Modifier.padding(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(
            "Заказ №${order.id}",
            fontWeight = FontWeight.ExtraBold,
            fontSize = 18.sp,
        )
        order.items.forEach { item ->
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // While disabled, each row shows plain text with no action button and no bold
                // marking for new items.
                if (enabled) {
                    Text(
                        "${item.quantity} × ${item.name}",
                        Modifier.weight(1f),
                        fontWeight =
                            if (item.status ==
                                "new"
                            ) {
                                FontWeight.Bold
                            } else {
                                FontWeight.Normal
                            },
                    )
                    // The station moves an item one step a press: new to in_progress, in_progress
                    // to ready, and ready back to in_progress.
                    TextButton({ change(order, item) }) {
                        Text(
                            when (item.status) {
                                "new" -> "Начать"
                                "in_progress" -> "Готово"
                                else -> "Вернуть"
                            },
                        )
                    }
                } else {
                    Text(
                        "${item.quantity} × ${item.name}",
                        Modifier.weight(1f),
                    )
                }
            }
        }
        // The button shows only while at least one item is not ready. Cards in the ready lane
        // therefore never show it.
        if (order.items.any { it.status != "ready" }
        ) {
            Button(
                { ready(order) },
                Modifier.fillMaxWidth(),
                enabled = enabled,
            ) { Text("Готов") }
        }
    }
}
