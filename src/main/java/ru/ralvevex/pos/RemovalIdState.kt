/*
 * Creates a new mutable state for an item id that starts out as null.
 */
package ru.ralvevex.pos

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

private object RemovalIdState : Function0<MutableState<Long?>> {
    override fun invoke(): MutableState<Long?> = mutableStateOf<Long?>(null)
}
