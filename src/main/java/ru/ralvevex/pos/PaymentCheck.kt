/*
 * Immutable value pairing an order id with a prepay flag.
 */
package ru.ralvevex.pos

data class PaymentCheck(val orderId: Long, val prepay: Boolean)
