package ru.ralvevex.pos

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

/**
 * Holds no state of its own. Every edit, spaces included, goes straight into queryState, and the
 * field shows whatever that state holds.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun SearchPanel(
    queryState: MutableState<String>,
    modifier: Modifier,
) {
    OutlinedTextField(
        value = queryState.value,
        onValueChange = { queryState.value = it },
        modifier = modifier.fillMaxWidth(),
        singleLine = true,
        leadingIcon = { Icon(Icons.Rounded.Search, contentDescription = "Поиск") },
        label = { Text("Поиск по меню") },
    )
}
