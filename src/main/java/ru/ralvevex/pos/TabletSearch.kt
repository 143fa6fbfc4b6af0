package ru.ralvevex.pos

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Holds no state of its own. Every edit, spaces included, goes straight to change, and the
 * field shows whatever value holds.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun TabletSearch(
    value: String,
    label: String,
    modifier: Modifier,
    change: (String) -> Unit,
) {
    OutlinedTextField(
        value = value,
        onValueChange = change,
        modifier = modifier.fillMaxWidth(),
        singleLine = true,
        leadingIcon = { Icon(Icons.Rounded.Search, contentDescription = "Поиск") },
        label = { Text(label) },
    )
}
