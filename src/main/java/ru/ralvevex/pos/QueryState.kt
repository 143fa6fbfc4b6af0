/*
 * Callable singleton: each invocation builds a new String Compose state that starts empty.
 */
package ru.ralvevex.pos

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

object QueryState : () -> MutableState<String> by {
    mutableStateOf("")
}
