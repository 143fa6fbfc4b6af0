/*
 * Turns a fixed caption string into a row-scoped composable slot that shows it as plain text.
 */
package ru.ralvevex.pos

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private class ButtonCaption(
    private val caption: String
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        Text(caption)
    }
}
