/*
 * Lays out one outlined button per table name in a vertically scrolling grid, and a tap passes
 * that name to selectTable. Buttons are enabled only while editing is true, so taps do nothing
 * otherwise.
 */
package ru.ralvevex.pos

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun TablesGrid(
    tables: List<String>,
    selectTable: (String) -> Unit,
    modifier: Modifier,
    editing: Boolean,
) {
    // Fits as many columns of at least 156.dp as the width allows, counting the 10.dp gaps.
    // Example: 500.dp gives (500 + 10) / (156 + 10) ≈ 3.07, so 3 columns.
    LazyVerticalGrid(
        columns = GridCells.Adaptive(156.dp),
        modifier = modifier,
        contentPadding = PaddingValues(top = 8.dp, bottom = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The name itself is the key, so table names must be distinct; the lazy grid rejects
        // duplicate keys.
        items(
            items = tables,
            key = { it },
        ) { name ->
            OutlinedButton(
                onClick = { selectTable(name) },
                modifier = Modifier.heightIn(min = 88.dp),
                shape = RoundedCornerShape(6.dp),
                enabled = editing,
            ) { Text(name, fontWeight = FontWeight.Bold, fontSize = 16.sp) }
        }
    }
}
