/*
 * Scrolls the list state at index lane.key straight to item position, without animation.
 */
package ru.ralvevex.pos

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun scrollLaneToPosition(
    lists: List<LazyListState>,
    lane: Map.Entry<Int, List<BoardOrder>>,
    position: Int,
) {
    lists[lane.key].scrollToItem(position)
}
