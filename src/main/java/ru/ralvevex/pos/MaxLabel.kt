/*
 * Button text that shows the limit after a middle dot, so a limit of 300 reads "Максимум · 300".
 */
package ru.ralvevex.pos

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private class MaxLabel(private val limit: Int) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        Text("Максимум · $limit")
    }
}
