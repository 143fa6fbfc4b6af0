package ru.ralvevex.pos

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

/** Draws the decrement control: a delete icon for a single item, otherwise a minus sign. */
@Composable
internal fun LineQuantityGlyph(line: DraftLine) {
    // Exactly one item shows the delete icon, described aloud with the item name; any other
    // quantity, including zero, shows a minus sign.
    if (line.quantity == 1) {
        Icon(
            imageVector = Icons.Default.Delete,
            contentDescription = "Убрать ${line.name}",
            tint = stop,
        )
    } else {
        Text("−", fontSize = 24.sp)
    }
}
