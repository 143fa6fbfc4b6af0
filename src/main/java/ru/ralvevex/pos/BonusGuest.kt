/*
 * Immutable bonus guest record: name, phone and balance, with the balance kept as a string.
 */
package ru.ralvevex.pos

data class BonusGuest(val name: String, val phone: String, val balance: String)
