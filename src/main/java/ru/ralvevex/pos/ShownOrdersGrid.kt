/*
 * Registers one grid item per shown order, with key, content type and content each looked up by
 * index in the same list.
 */
package ru.ralvevex.pos

import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.runtime.Composable

// наполняет сетку карточками показанных заказов
class ShownOrdersGrid(
    private val shown: List<BoardOrder>,
    private val card: @Composable (BoardOrder) -> Unit,
) : (LazyGridScope) -> Unit {
    override fun invoke(grid: LazyGridScope) {
        // Keys are order ids, so ids within shown must be unique.
        grid.items(
            count = shown.size,
            key = ItemKeyLookup(BoardOrderIdKey, shown),
            contentType = ItemContentTypeLookup(DefaultItemType, shown),
            itemContent = itemCardContent(shown, card),
        )
    }
}
