package ru.ralvevex.pos

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

/**
 * Spans the item across the full line, whatever the current column count.
 */
private val FullLineSpan = { scope: LazyGridItemSpanScope -> GridItemSpan(scope.maxLineSpan) }
