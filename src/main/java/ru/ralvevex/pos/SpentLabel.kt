/*
 * Chooses button text by the sign of spent: only a positive amount gives "Готово", so zero and
 * negative amounts share the other text.
 */
package ru.ralvevex.pos

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import java.math.BigDecimal

private class SpentLabel(private val spent: BigDecimal) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        Text(if (spent.signum() > 0) "Готово" else "Только начислить")
    }
}
