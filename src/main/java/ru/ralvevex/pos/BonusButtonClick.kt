/*
 * Clears the guest search on the model, then stores this order's id in the shared bonus state.
 */
package ru.ralvevex.pos

import androidx.compose.runtime.MutableState

class BonusButtonClick(
    private val register: AuthModel,
    private val row: BoardOrder,
    private val bonusId: MutableState<Long?>,
) : () -> Unit {
    override fun invoke() {
        register.clearGuestSearch()
        bonusId.value = row.id
    }
}
