/*
 * Holds one variant's id, label, price and whether it is stopped.
 */
package ru.ralvevex.pos

import java.math.BigDecimal

data class Variant(val id: Long, val label: String, val price: BigDecimal, val stopped: Boolean)
