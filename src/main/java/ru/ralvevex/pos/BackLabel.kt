/*
 * Picks the back-button text from the order and choosing state.
 */
package ru.ralvevex.pos

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private class BackLabel(
    private val order: BoardOrder?,
    private val choosing: Boolean,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        // A null order is checked first, so it shows "Назад" even when choosing is true.
        Text(
            if (order == null) "Назад"
            else if (choosing) "Закрыть"
            else "Без списания",
        )
    }
}
