/*
 * Stores new comment text, keeping only its first 300 characters; shorter text passes unchanged.
 */
package ru.ralvevex.pos

import androidx.compose.runtime.MutableState

private class CommentLimiter(
    private val comment: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        comment.value = it.take(300)
    }
}
