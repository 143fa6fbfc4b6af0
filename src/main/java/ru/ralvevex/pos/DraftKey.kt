package ru.ralvevex.pos

import java.math.BigDecimal

/** The merge identity of a draft line: the same item at a different price is a different sale. */
data class DraftKey(
    val variant: Long,
    val options: List<Long>,
    val unitPrice: BigDecimal,
    /** Guest seat number; null when the line isn't assigned to a guest. */
    val guest: Int?,
)
