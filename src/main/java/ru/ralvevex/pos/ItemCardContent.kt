package ru.ralvevex.pos

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

// содержимое ячейки сетки: карточка заказа по индексу
fun itemCardContent(
    items: List<BoardOrder>,
    card: @Composable (BoardOrder) -> Unit,
): @Composable LazyGridItemScope.(Int) -> Unit = { index -> card(items[index]) }
