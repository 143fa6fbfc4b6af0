/*
 * Click handler that records this product's id in the shared details state.
 */
package ru.ralvevex.pos

import androidx.compose.runtime.MutableState

internal class ProductDetailsClick(
    private val product: Product,
    private val details: MutableState<Long?>,
) : () -> Unit {
    override operator fun invoke() {
        details.value = product.id
    }
}
