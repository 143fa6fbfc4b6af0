/*
 * Renders one category filter chip for each lazy-list index, reading the category from items at
 * that index. The chip is selected when its id matches current's id, and clicking it writes that
 * id into the shared selected state. Inactive categories get a suffix appended to their name.
 */
package ru.ralvevex.pos

import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class CategoryChipItem(
    private val items: List<Category>,
    private val current: Category?,
    private val selected: MutableState<Long?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // index must be a valid index into items; the item count must come from this same list.
        val category = items[index]
        FilterChip(
            selected = current?.id == category.id,
            onClick = { selected.value = category.id },
            label = {
                Text(
                    if (category.active) {
                        category.name
                    } else {
                        category.name + " · скрыта"
                    },
                )
            },
            modifier = Modifier.heightIn(min = 50.dp),
        )
    }
}
