/*
 * Shows a line's quantity as a bold count followed by a multiplication sign, so quantity 3 reads
 * "3×".
 */
package ru.ralvevex.pos

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun ItemQuantityBadge(
    line: BoardItem,
    editable: Boolean,
    order: BoardOrder,
) {
    Text(
        text = "${line.quantity}×",
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
        color = if (editable && order.hallOpen) boardInProgress else muted,
        fontSize = 18.sp,
        fontWeight = FontWeight.Bold,
    )
}
