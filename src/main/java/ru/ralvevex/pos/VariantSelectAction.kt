package ru.ralvevex.pos

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

internal class VariantSelectAction(
  private val row: Variant,
  private val variantIdDelegate: MutableState<Long?>
) : () -> Unit {
    override fun invoke() {
        var variantId by variantIdDelegate
        // Tapping the already selected variant keeps it selected; this action never clears the
        // choice.
        variantId = row.id
    }
}
