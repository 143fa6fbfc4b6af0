/*
 * Immutable payment-request row; PosApi's decodePaymentRequest fills it and requires every field.
 */
package ru.ralvevex.pos

data class PaymentRequest(val id: String, val orderId: Long, val state: String, val title: String, val ready: Boolean, val amount: String)
