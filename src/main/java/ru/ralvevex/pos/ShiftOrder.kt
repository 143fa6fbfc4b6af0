/*
 * Immutable id and title pair with data-class value equality.
 */
package ru.ralvevex.pos

data class ShiftOrder(val id: Long, val title: String)
