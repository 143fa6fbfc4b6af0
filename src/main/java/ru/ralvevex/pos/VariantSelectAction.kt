/*
 * Click action that stores this variant's id in the shared variantId state, making it the chosen
 * variant.
 */
package ru.ralvevex.pos

import androidx.compose.runtime.MutableState

internal class VariantSelectAction(
  private val row: Variant,
  private val variantId: MutableState<Long?>
) : () -> Unit {
    override fun invoke() {
        variantId.value = row.id
    }
}
