/*
 * Renders a lazy-list filter chip that clears the category filter: it shows as selected while
 * current is null, and clicking it writes null into selected.
 */
package ru.ralvevex.pos

import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class AllCategoryChip(
    private val current: Category?,
    private val selected: MutableState<Long?>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
    ) = FilterChip(
        selected = current == null,
        onClick = remember(selected) { { selected.value = null } },
        label = { Text("Все") },
        modifier = Modifier.heightIn(min = 50.dp),
    )
}
