/*
 * Draws one lazy-grid cell by index. It looks up the Serving, wraps its card content in a
 * medium-shaped Surface with the raised color, and passes enabled and serve through unchanged.
 */
package ru.ralvevex.pos

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable

internal class ServingQueueItem(
    private val items: List<Serving>,
    private val enabled: Boolean,
    private val serve: (Serving) -> Unit
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int) {
        // The index must be within items, or the list lookup throws.
        val serving = items[index]
        Surface(
            shape = MaterialTheme.shapes.medium,
            color = raised
        ) {
            ServingQueueCardContent(serving, enabled, serve)
        }
    }
}
