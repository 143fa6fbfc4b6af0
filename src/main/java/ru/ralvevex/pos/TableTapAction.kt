package ru.ralvevex.pos

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class TableTapAction(
    private val tableOrders: Map<String, List<BoardOrder>>, // заказы по столам
    private val openTable: (String) -> Unit,
    private val showDetails: (Long) -> Unit,     // на стол с одним заказом — открыть его
    private val session: AuthState,
    private val hallView: MutableState<HallView>,
    private val scroll: CoroutineScope,
    private val tableList: LazyGridState,
) : (String) -> Unit {
    override fun invoke(name: String) {

        // A table missing from the map counts as having no orders, so it opens like a free table.
        val orders = tableOrders[name].orEmpty()
        when (orders.size) {
            0 -> openTable(name) // свободный стол — открыть его
            1 -> showDetails(orders.first().id)  // один заказ — сразу его карточка
            else -> { // несколько заказов — плитка «Столы»
                // The tables view is shown even if the name is absent from session.tables. In that
                // case nothing scrolls. Scrolling runs as a coroutine in the given scope.
                hallView.value = HallView.TABLES
                // прокручивает список к плитке этого стола, если он есть в списке
                session.tables.indexOf(name).takeIf { it >= 0 }?.let { index ->
                    scroll.launch { tableList.animateScrollToItem(index) }
                }
            }
        }
    }
}
