/*
 * Raised by PosApi.request when kassa_paid answers 409 with need_method true.
 */
package ru.ralvevex.pos

class ReceiptConfirmationRequired : Exception()
