/*
 * Staff choice with id, name and in-shift flag, decoded in PosApi.orderChoices.
 */
package ru.ralvevex.pos

data class Performer(val id: Long, val name: String, val inShift: Boolean)
