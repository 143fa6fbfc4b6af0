package ru.ralvevex.pos

/** An employee record. */
data class Employee(val id: Long, val username: String, val role: String)
