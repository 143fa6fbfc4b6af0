/*
 * Draws one row of the variant list by looking the variant up by index. The row is marked selected
 * when its id equals the shared variantId state, and it gets a VariantSelectAction that writes its
 * id back to that state.
 */
package ru.ralvevex.pos

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue

internal class DishPickerItemContent(
  private val items: List<Variant>,
  private val variantId: MutableState<Long?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val variant = items[index]
        // A variant with a blank label is shown as "Стандартный".
        val label = variant.label.ifBlank { "Стандартный" }
        val price = rubles(variant.price)
        val id = variant.id
        // Reading the state through the delegate during composition makes each row recompose
        // whenever variantId changes.
        val selected by variantId
        PickerRow(
            label,
            price,
            id == selected,
            !variant.stopped,
            variant.stopped,
            true,
            VariantSelectAction(variant, variantId)
        )
    }
}
