/*
 * Binds an order into a move callback; callers supply both strings.
 */
package ru.ralvevex.pos

private fun moveAction(details: BoardOrder, move: (BoardOrder, String, String) -> Unit): (String, String) -> Unit = { expected, next -> move(details, expected, next) }
