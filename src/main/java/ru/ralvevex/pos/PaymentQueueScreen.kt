/*
 * Shows a grid of payment requests from session.paymentQueue and refreshes it while the screen is
 * visible. A polling effect calls refresh(true) right away and then every 10 seconds, while the
 * toolbar button calls refresh(false). Back navigation and manual refresh are both turned off
 * while session.busy is true. Tapping a card passes that request's orderId to open.
 */
package ru.ralvevex.pos

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.text.font.FontWeight
import java.math.BigDecimal
import kotlinx.coroutines.delay

@Composable
fun PaymentQueueScreen(session: AuthState, back: () -> Unit, refresh: (Boolean) -> Unit, open: (Long) -> Unit) {
    // The loop below lives across recompositions, so it reads refresh through this state to always
    // call the newest lambda instead of the one from the first composition.
    val latestRefresh = androidx.compose.runtime.rememberUpdatedState(refresh)
    // Poll the queue every 10 seconds while this screen is shown
    LaunchedEffect(session.host) {
        // The first refresh fires as soon as the effect starts. The loop only stops when the
        // effect is cancelled, either by leaving the composition or by a change in session.host,
        // which restarts it.
        while (true) {
            latestRefresh.value(true)
            delay(10_000)
        }
    }
    // The system back gesture is ignored while busy, the same as the disabled arrow button.
    BackHandler { if (!session.busy) back() }
    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = back, enabled = !session.busy) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null) }
            Text(
                "Запросы расчёта",
                fontFamily = display,
                fontWeight = FontWeight.Bold,
                fontSize = 21.sp,
                modifier = Modifier.weight(1f),
            )
            // remember(refresh) keeps the same click lambda across recompositions until refresh
            // itself changes.
            TextButton(onClick = remember(refresh) { { refresh(false) } }, enabled = !session.busy) { Text("Обновить") }
        }
        HorizontalDivider(color = divider)
        // The bar shows only before the first list arrives. Later busy refreshes keep the existing
        // list on screen without a bar.
        if (session.busy && session.paymentQueue == null) LinearProgressIndicator(Modifier.fillMaxWidth())
        session.notice?.let {
            Text(
                it,
                color = stop,
                modifier = Modifier.padding(16.dp),
            )
        }
        // A null queue means nothing has loaded yet, so the empty board needs a loaded, empty list
        // and no notice.
        if (session.paymentQueue?.isEmpty() == true && session.notice == null) {
            EmptyBoard("Запросов пока нет", "Новые запросы на расчёт появятся здесь автоматически.")
        }
        LazyVerticalGrid(
            columns = GridCells.Adaptive(300.dp),
            contentPadding = PaddingValues(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // A null queue renders no cards. Keying by id keeps each card tied to its request when
            // polling reorders the list, and duplicate ids would make the lazy grid throw.
            items(session.paymentQueue ?: emptyList(), key = { it.id }) { row: PaymentRequest ->
                Surface(
                    color = if (row.state == "waiting") panel else accentWash,
                    contentColor = ink,
                    shape = RoundedCornerShape(10.dp),
                    border = androidx.compose.foundation.BorderStroke(1.dp, if (row.state == "waiting") stone else accent),
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { open(row.orderId) },
                ) {
                    Column(Modifier.padding(16.dp)) {
                        // Any state other than "waiting" counts as viewed.
                        Text(if (row.state == "waiting") "Новый запрос" else "Просмотрен", fontWeight = FontWeight.Bold)
                        Text(row.title, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
                        Text(rubles(BigDecimal(row.amount)))
                        Text(if (row.ready) "Готов" else "Готовится", color = muted)
                    }
                }
            }
        }
    }
}
