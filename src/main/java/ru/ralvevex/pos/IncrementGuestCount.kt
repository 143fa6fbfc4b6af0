/*
 * Adds a guest and selects it; the count is raised first, so guest receives the new number, e.g. 2
 * becomes 3 for both.
 */
package ru.ralvevex.pos

import androidx.compose.runtime.MutableIntState

private class IncrementGuestCount(
    private val guestCount: MutableIntState,
    private val guest: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        guestCount.intValue++
        guest.intValue = guestCount.intValue
    }
}
