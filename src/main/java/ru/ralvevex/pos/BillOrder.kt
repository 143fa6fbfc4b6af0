/*
 * Immutable bill record: paid flag, amount strings, item lines and optional guest phone.
 */
package ru.ralvevex.pos

data class BillOrder(
    val id: Long,
    val paid: Boolean,
    val payable: String,
    val lines: List<BoardItem>,
    val guestPhone: String?,
    val spent: String,
)
