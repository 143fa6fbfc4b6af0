/*
 * Stores typed text unfiltered, keeping only its first twenty characters.
 */
package ru.ralvevex.pos

import androidx.compose.runtime.MutableState

private class RawInputHandler(private val raw: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) {
        raw.value = value.take(20)
    }
}
