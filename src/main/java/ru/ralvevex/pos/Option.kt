package ru.ralvevex.pos

import java.math.BigDecimal

/** An option: identity, display name, price delta, and whether it is stopped. */
data class Option(val id: Long, val name: String, val delta: BigDecimal, val stopped: Boolean)
