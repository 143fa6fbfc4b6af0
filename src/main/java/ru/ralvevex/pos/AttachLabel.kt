package ru.ralvevex.pos

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Needs a non-null order because its id is shown.
 */
private class AttachLabel(private val order: BoardOrder) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        Text("Привязать к заказу №${order.id}")
    }
}
