package ru.ralvevex.pos

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import java.time.Instant
import java.time.OffsetDateTime
import kotlinx.coroutines.delay

/** Сердцевина: какие заявки появились впервые относительно предыдущего снимка. */
fun newOrderIds(previous: Set<Long>?, current: Set<Long>): Set<Long> =
    if (previous == null) emptySet() else current - previous

/**
 * Подсветка новых заявок (~10 с) и однократный сигнал на приходе.
 * Первый приход списка только засевает базу — не подсвечиваем и не сигналим
 * заказам, уже висевшим в момент открытия.
 */
@Composable
fun rememberArrivals(list: List<BoardOrder>?): Set<Long> {
    val current = list?.mapTo(mutableSetOf()) { it.id }
    var previous by remember { mutableStateOf<Set<Long>?>(null) }
    var highlighted by remember { mutableStateOf(emptySet<Long>()) }
    LaunchedEffect(current) {
        val cur = current
        val arrived = if (cur != null) newOrderIds(previous, cur) else emptySet()
        // Setting previous to null when the list disappears means the next list only reseeds the
        // baseline, so it neither highlights nor signals.
        previous = cur
        if (cur == null) highlighted = emptySet()
        if (arrived.isNotEmpty()) {
            // Each new arrival changes the set, which restarts the 10 s timer for the whole
            // highlight.
            highlighted = highlighted + arrived
            signalArrival()
        }
    }
    // Подсветка гаснет через 10 с после последнего изменения набора подсвеченных.
    LaunchedEffect(highlighted) {
        if (highlighted.isNotEmpty()) {
            delay(10_000L)
            highlighted = emptySet()
        }
    }
    return highlighted
}

private fun parse(order: BoardOrder, s: String?): Instant? =
    runCatching { OffsetDateTime.parse(s).toInstant() }.getOrNull()

/**
 * Время по отметкам станции: «Готовим» (старт станции) и «Готово за» (станция
 * доложила) дают длительность изготовления; до старта — «Ожидает» с момента
 * поступления. Без старта и без разбираемого времени поступления — пустая строка.
 */
fun BoardOrder.stationTime(station: String, now: Instant): String {
    // Any station other than "bar" reads the food marks.
    val startedStr = if (station == "bar") drinksStarted else foodStarted
    val readyStr = if (station == "bar") drinksReady else foodReady
    val started = startedStr?.let { parse(this, it) }
    val ready = readyStr?.let { parse(this, it) }
    val anchor = started ?: parse(this, createdAt) ?: return ""
    val prefix = when {
        ready != null -> "Готово за"
        started != null -> "Готовим"
        else -> "Ожидает"
    }
    // Integer division truncates, so 119 s shows as 1 min. A ready mark freezes the count;
    // otherwise it grows with now.
    val minutes = ((ready ?: now).epochSecond - anchor.epochSecond) / 60
    // A start or creation time later than now would give a negative count, so it is clamped to 0.
    return "$prefix ${minutes.coerceAtLeast(0)} мин"
}
