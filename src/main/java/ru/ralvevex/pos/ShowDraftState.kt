/*
 * Callable singleton: each invocation builds a new Boolean Compose state that starts false.
 */
package ru.ralvevex.pos

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

object ShowDraftState : () -> MutableState<Boolean> by {
    mutableStateOf(false)
}
