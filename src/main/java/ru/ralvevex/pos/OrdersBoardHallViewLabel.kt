/*
 * Renders one hall-view selector caption, appending counts for the serve and request views and
 * coloring the request caption orange whenever requests exist.
 */
package ru.ralvevex.pos

import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

@Composable
/** Builds rendered-output labels for Orders board content. */ private fun HallViewLabel(option: HallView, queue: List<Serving>, requests: List<BoardOrder>) {
    // Any other view shows its own label with no count.
    val label = when (option) {
        HallView.SERVE -> "К подаче · ${queue.size}"
        HallView.REQUESTS -> "Заявки · ${requests.size}"
        else -> option.label
    }
    Text(
        text = label,
        color = if (option == HallView.REQUESTS && requests.isNotEmpty()) orange else LocalContentColor.current,
        fontSize = 16.sp
    )
}
