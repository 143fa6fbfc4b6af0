/*
 * Renders button text naming the number of the guest that would be added next.
 */
package ru.ralvevex.pos

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState

private class GuestCountButtonText(
    private val guestCount: MutableIntState,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // The label is one ahead of the count: with guestCount 2 the text reads "+ Гость 3".
        Text("+ Гость ${guestCount.intValue + 1}")
    }
}
