package ru.ralvevex.pos

/** Stores the draft comment, truncated to 300 characters. */
internal class SetDraftComment(private val draft: OrderDraft) : (String) -> Unit {
    override fun invoke(value: String) {
        // Longer input, pasted text included, keeps only its first 300 chars; 350 becomes 300.
        draft.comment = value.take(300)
    }
}
