/*
 * Shows one menu entry as Material text, with the string coming from the supplied label function.
 */
package ru.ralvevex.pos

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class ChoiceMenuItemText(
    private val labelOf: (Any?) -> String,
    private val entry: Any?
) {
    @Composable
    operator fun invoke() {
        Text(labelOf(entry))
    }
}
