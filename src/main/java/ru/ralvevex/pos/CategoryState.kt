/*
 * Callable singleton: each call reruns the delegated lambda, creating a new Long state set to
 * null.
 */
package ru.ralvevex.pos

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

object CategoryState : () -> MutableState<Long?> by {
    mutableStateOf<Long?>(
        null,
    )
}
