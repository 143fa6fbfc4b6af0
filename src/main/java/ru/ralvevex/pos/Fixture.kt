/*
 * Data-class value holding a kind, label, position, size and angle.
 */
package ru.ralvevex.pos

data class Fixture(
    val kind: String,
    val label: String,
    val x: Int,
    val y: Int,
    val width: Int,
    val height: Int,
    val angle: Float,
)
