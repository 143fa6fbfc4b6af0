/*
 * Singleton factory whose every call builds a separate Compose state holding false, so callers
 * never share one.
 */
package ru.ralvevex.pos

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

private object ProfileTabletStateFactory : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> = mutableStateOf(false)
}
