/*
 * Derives a read-only flag on BoardOrder from five of its fields.
 */
package ru.ralvevex.pos

/**
 * Any blank table, non-open status, or pending payment or kassa wait gives false.
 */
val BoardOrder.hallOpen: Boolean
    get() = table.isNotBlank() && status == "open" && editable && !paymentPending && !kassaWaiting
