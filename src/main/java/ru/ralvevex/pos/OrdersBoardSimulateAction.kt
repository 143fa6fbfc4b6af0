/*
 * Wraps simulate so a no-argument click runs it on details.
 */
package ru.ralvevex.pos

private fun simulateAction(details: BoardOrder, simulate: (BoardOrder) -> Unit): () -> Unit = { simulate(details) }
