/*
 * Builds the list key for a variant, so id 5 gives "variant-5".
 */
package ru.ralvevex.pos

internal object VariantKey : (Variant) -> String {
    override fun invoke(variant: Variant): String = "variant-${variant.id}"
}
