/*
 * Maps a product to its id, for use as a stable item key.
 */
package ru.ralvevex.pos

internal object ProductKey : (Product) -> Long {
    override operator fun invoke(product: Product): Long = product.id
}
