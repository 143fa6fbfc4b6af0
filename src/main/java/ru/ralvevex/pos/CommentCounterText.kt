/*
 * Shows how many characters the shared comment state holds against the limit of 300.
 */
package ru.ralvevex.pos

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class CommentCounterText(
    private val comment: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        Text("${comment.value.length} / 300")
    }
}
