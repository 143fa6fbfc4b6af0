/*
 * Callable singleton: each invocation builds a new Compose state holding a null Long.
 */
package ru.ralvevex.pos

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

object ProductIdState : () -> MutableState<Long?> by { mutableStateOf<Long?>(null) }
