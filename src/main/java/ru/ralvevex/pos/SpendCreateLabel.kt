/*
 * Create-button text that names the spend only when it is positive; zero or a negative spend falls
 * back to the text without an amount.
 */
package ru.ralvevex.pos

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private class SpendCreateLabel(private val spend: Int) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        Text(if (spend > 0) "Создать и списать $spend б." else "Создать и начислить")
    }
}
