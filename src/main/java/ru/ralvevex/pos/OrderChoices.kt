package ru.ralvevex.pos

/** What a new order can name: the tables and the performers. */
data class OrderChoices(val tables: List<String>, val performers: List<Performer>)
