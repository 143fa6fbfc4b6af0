/*
 * One order line: name, options, status, quantity, optional guest number, subtotal string, id and
 * station.
 */
package ru.ralvevex.pos

data class BoardItem(
    val name: String,
    val options: String,
    val status: String,
    val quantity: Int,
    val guest: Int?,
    val subtotal: String,
    val id: Long,
    val station: String,
)
