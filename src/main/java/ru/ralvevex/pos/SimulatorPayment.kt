/*
 * Bundles an order with its payment state, optional attempt details and request.
 */
package ru.ralvevex.pos

data class SimulatorPayment(
    val order: BoardOrder,
    val state: String,
    val attemptId: Long?,
    val attemptAmount: String?,
    val canReconcile: Boolean,
    val request: PaymentRequest?,
)
