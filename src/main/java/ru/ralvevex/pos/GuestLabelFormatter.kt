/*
 * Formats a guest count through guestLabel, passing null for any count below 1.
 */
package ru.ralvevex.pos

internal object GuestLabelFormatter : (Int) -> String {
    override fun invoke(guests: Int): String {
        return guestLabel(guests.takeIf { it > 0 } ?: return guestLabel(null))
    }
}
