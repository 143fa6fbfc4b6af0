/*
 * Returns row content: a Text with the given waiting count, colored with Stop.
 */
package ru.ralvevex.pos

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

fun waitingLabel(waiting: Int): @Composable RowScope.() -> Unit = {
    Text("Ждут оплаты · $waiting", color = Stop)
}
