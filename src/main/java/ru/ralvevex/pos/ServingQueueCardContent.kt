/*
 * Renders one Serving as a padded column of texts ending in a full-width button, and keeps no
 * state of its own. A tap hands the same Serving back through serve, so the caller decides what
 * marking it served does. The enabled flag comes from the caller as well.
 */
package ru.ralvevex.pos

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * One card of the serving queue: the order, the station's label and its lines, and the button
 * that marks this station's portion served.
 */
@Composable
internal fun ServingQueueCardContent(serving: Serving, enabled: Boolean, serve: (Serving) -> Unit) {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(serving.order.title, fontFamily = display, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Text(serving.label, color = success, fontWeight = FontWeight.SemiBold)
        // Each line prints as quantity × name and adds " · options" only when options is not
        // blank; e.g. 2, Борщ and "сметана" give "2 × Борщ · сметана", while blank options give "2
        // × Борщ".
        serving.lines.forEach { line ->
            Text("${line.quantity} × ${line.name}${line.options.takeIf(String::isNotBlank)?.let { " · $it" } ?: ""}")
        }
        // While enabled is false the button is still shown but ignores taps; its content is
        // StationReadyLabel with the same station label shown above.
        Button(
            { serve(serving) },
            Modifier.fillMaxWidth().heightIn(min = 56.dp),
            enabled = enabled,
            colors = ButtonDefaults.buttonColors(containerColor = success, contentColor = ink),
        ) { StationReadyLabel(serving.label) }
    }
}
