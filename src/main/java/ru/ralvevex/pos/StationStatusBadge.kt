/*
 * Renders a status string as a padded semi-bold label whose colour depends on the ready and served
 * flags.
 */
package ru.ralvevex.pos

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun StationStatusBadge(
    status: String,
    ready: Boolean,
    served: Boolean,
) {
    Text(
        text = status,
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 7.dp),
        color = if (ready || served) success else boardInProgress,
        fontWeight = FontWeight.SemiBold,
    )
}
