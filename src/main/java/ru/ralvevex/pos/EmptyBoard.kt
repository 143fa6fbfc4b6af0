/*
 * Draws a full-width, padded, centred column with a bold title above a muted line; it holds no
 * state and takes no callbacks.
 */
package ru.ralvevex.pos

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The placeholder of an empty list: a title and a line saying what will appear there. */
@Composable
internal fun EmptyBoard(title: String, text: String) {
    // The full width together with centre alignment keeps both texts centred however wide the
    // parent is; 6 dp separates them.
    Column(
        Modifier.fillMaxWidth().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // TextAlign.Center keeps the lines of a wrapped title centred as well.
        Text(title, fontFamily = display, fontSize = 20.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
        Text(text, color = muted, textAlign = TextAlign.Center)
    }
}
