package ru.ralvevex.pos

// An exception carrying a message text.
class Notice(val text: String) : Exception()
