/*
 * Holds one hall place's name, position, size, shape flags and rotation angle.
 */
package ru.ralvevex.pos

data class HallPlace(
    val name: String,
    val x: Int,
    val y: Int,
    val round: Boolean,
    val turned: Boolean,
    val width: Int,
    val height: Int,
    val angle: Float,
)
