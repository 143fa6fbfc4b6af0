/*
 * Applies a minus-one quantity change to this line's key when invoked.
 */
package ru.ralvevex.pos

/**
 * Decrements one order line.
 */
internal class DecrementLineAction(private val draft: OrderDraft, private val line: DraftLine) : () -> Unit {
    override fun invoke() {
        draft.change(line.key, -1)
    }
}
