/*
 * Fills the empty dish grid with one muted line that explains why it is empty.
 */
package ru.ralvevex.pos

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Shown in the dish grid when there is nothing to list.
@Composable
internal fun LazyGridItemScope.EmptyCatalogMessage(
    catalog: Catalog?,
    query: String,
) {
    Text(
        text = when {
            // A null catalog is checked first, so an unloaded menu never reads as a failed search.
            catalog == null -> "Меню пока недоступно."
            // A whitespace-only query counts as no search and falls through to the category text.
            query.isNotBlank() -> "Ничего не найдено."
            else -> "В этой категории пока нет блюд."
        },
        modifier = Modifier.padding(vertical = 12.dp),
        color = Muted,
    )
}
