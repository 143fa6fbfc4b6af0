/*
 * Lays out the open button's row content: a bold 17 sp label, a 12 dp gap, then a forward arrow
 * icon.
 */
package ru.ralvevex.pos

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class VenueOpenButtonLabel(private val host: String) {
        /**
         * Declared as a RowScope extension, so it can only be called where a row scope is in
         * effect, such as a button's content.
         */
        @Composable
        fun RowScope.invoke() {
            // The label reads "Открыть демо" (open demo) only when host equals Venue.DEMO, and
            // "Продолжить" (continue) for any other host.
            Text(
                if (host == Venue.DEMO) "Открыть демо" else "Продолжить",
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.width(12.dp))
            Icon(Icons.AutoMirrored.Filled.ArrowForward, null)
        }
    }
