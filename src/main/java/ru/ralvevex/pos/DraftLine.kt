package ru.ralvevex.pos

import java.math.BigDecimal

/** A draft line: one item, its options, and the integer quantity of identical units. */
data class DraftLine(
    val key: DraftKey,
    val name: String,
    /** Option-name caption. */
    val caption: String,
    val price: BigDecimal,
    val quantity: Int,
)
