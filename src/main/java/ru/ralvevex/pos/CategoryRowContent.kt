/*
 * Draws a sideways-scrolling row of filter chips that choose which category is shown, writing the
 * choice into categoryState. A chip is marked selected by comparing it with shownCategory, not
 * with categoryState, so a click only shows once the caller passes the new value back in.
 */
package ru.ralvevex.pos

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun CategoryRow(
    categories: List<Category>,
    shownCategory: Long?,
    categoryState: MutableState<Long?>,
    modifier: Modifier,
) {
    // The trailing 8.dp padding keeps the last chip off the edge when scrolled to the end.
    LazyRow(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        contentPadding = PaddingValues(end = 8.dp),
    ) {
        // The leading "Все" chip writes null, and null is also what marks it selected, so null
        // means no category filter.
        item {
            FilterChip(
                selected = shownCategory == null,
                onClick = { categoryState.value = null },
                label = { Text("Все") },
                modifier = Modifier.heightIn(min = 48.dp),
            )
        }
        // Chips are keyed by category id, so ids must be unique in the list; LazyRow rejects
        // duplicate keys.
        items(
            items = categories,
            key = { it.id },
        ) { category ->
            FilterChip(
                selected = shownCategory == category.id,
                onClick = { categoryState.value = category.id },
                leadingIcon = null,
                label = {
                    Text(
                        text = category.name,
                    )
                },
                modifier = Modifier.heightIn(min = 48.dp),
            )
        }
    }
}
