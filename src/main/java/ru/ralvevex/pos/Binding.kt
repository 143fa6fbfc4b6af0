/*
 * Immutable value holding a state string, a generation number, a fingerprint and a demo flag.
 */
package ru.ralvevex.pos

data class Binding(
    val state: String,
    val generation: Long,
    val fingerprint: String,
    val demo: Boolean,
)
