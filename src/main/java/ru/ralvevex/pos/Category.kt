package ru.ralvevex.pos

/** A catalog category. */
data class Category(val id: Long, val name: String, val active: Boolean)
