/*
 * Shows the text of the serving button: Подал joined to the station label, e.g. "Подал · Бар".
 */
package ru.ralvevex.pos

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * The RowScope receiver limits calls to row content such as a Button's.
 */
@Composable
internal fun RowScope.StationReadyLabel(
    label: String,
) {
    Text(
        text = "Подал · $label",
        fontSize = 17.sp,
        fontWeight = FontWeight.Bold,
    )
}
