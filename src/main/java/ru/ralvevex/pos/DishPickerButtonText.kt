/*
 * Label for the picker's add button. It shows a plain "Добавить" until a variant is chosen, then
 * appends unitPrice for the dish, that variant and the selected option ids, formatted by rubles.
 */
package ru.ralvevex.pos

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class DishPickerButtonText(
    private val variant: Variant?,
    private val dish: Product,
    private val selected: Set<Long>
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        Text(
            if (variant == null) "Добавить" else "Добавить · ${rubles(unitPrice(dish, variant, selected))}"
        )
    }
}
