package ru.ralvevex.pos

/** Status of one Evotor command. */
data class EvotorCommand(val id: String, val state: String, val synced: Boolean, val syncError: String, val message: String)
