/*
 * Callback that writes each new query string into the shared query state.
 */
package ru.ralvevex.pos

import androidx.compose.runtime.MutableState

class QuerySetter(
    private val query: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(next: String) {
        query.value = next
    }
}
