/*
 * Adapts a per-order span function to the grid's index-based span callback by fetching the order
 * at that index.
 */
package ru.ralvevex.pos

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

// ширина элемента в колонках по индексу в списке
class ItemSpanLookup(
    private val span: (LazyGridItemSpanScope, BoardOrder) -> GridItemSpan,
    private val items: List<BoardOrder>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * An index outside items throws, so the grid's item count must equal items.size.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, items[index])
}
