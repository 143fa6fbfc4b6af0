package ru.ralvevex.pos

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

private class StationTicketServeLabel(
    private val label: String,
) {
    @Composable
    operator fun RowScope.invoke() {
        Text(
            text = "Подал · $label",
            fontSize = 17.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}
