/*
 * Key selector that maps a board order to its id.
 */
package ru.ralvevex.pos

private val IdKey = { order: BoardOrder -> order.id }
