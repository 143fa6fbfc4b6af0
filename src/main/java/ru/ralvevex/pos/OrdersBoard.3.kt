package ru.ralvevex.pos

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
private fun PrepActions(
    order: BoardOrder,
    available: Boolean,
    move: (String, String) -> Unit
) {
    // Orders with "before" payment timing stay locked until paid; statuses other than open or
    // awaiting never get an action.
    val editable =
        order.status in listOf("open", "awaiting") &&
            (order.paymentTiming != "before" || order.paid)
    // A null target renders no button, so locked orders and stages past COOKING show nothing.
    val target = if (!editable) null else {
        when {
            // Each action advances one step: new to in_progress, then in_progress to ready.
            BoardStage.of(order) == BoardStage.NEW -> "new"
            BoardStage.of(order) == BoardStage.COOKING -> "in_progress"
            else -> null
        }
    }
    // На доске показываем одно следующее действие.
    when (target) {
        "new" -> LaneAction("\u0412\u0437\u044f\u0442\u044c \u0432 \u0440\u0430\u0431\u043e\u0442\u0443", available) { move("new", "in_progress") }
        "in_progress" -> LaneAction("\u0413\u043e\u0442\u043e\u0432\u043e", available) { move("in_progress", "ready") }
        else -> Unit
    }
}

/**
 * When disabled, the button stays visible. With ready set, success and ink replace the default
 * colours.
 */
@Composable
private fun LaneAction(
    label: String,
    enabled: Boolean,
    ready: Boolean = false,
    onClick: () -> Unit
) {
    Button(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 54.dp),
        enabled = enabled,
        shape = RoundedCornerShape(8.dp),
        colors = if (ready) {
            ButtonDefaults.buttonColors(
                containerColor = success,
                contentColor = ink
            )
        } else ButtonDefaults.buttonColors()
    ) {
        Text(label, fontWeight = FontWeight.Bold)
    }
}
