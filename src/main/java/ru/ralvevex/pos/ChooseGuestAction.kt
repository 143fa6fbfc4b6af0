/*
 * Click handler that writes its fixed guest id, which may be null, into the shared guestState.
 */
package ru.ralvevex.pos

import androidx.compose.runtime.MutableState

private class ChooseGuestAction(
    private val id: Int?,
    private val guestState: MutableState<Int?>
) : () -> Unit {
    override fun invoke() {
        guestState.value = id
    }
}
