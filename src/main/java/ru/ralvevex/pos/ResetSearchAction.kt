/*
 * Starts a fresh guest search: it raises the switching flag, empties both text fields, then asks
 * the model to clear its search.
 */
package ru.ralvevex.pos

import androidx.compose.runtime.MutableState

private class ResetSearchAction(
    private val model: AuthModel,
    private val switching: MutableState<Boolean>,
    private val raw: MutableState<String>,
    private val amount: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        switching.value = true
        raw.value = ""
        amount.value = ""
        model.clearGuestSearch()
    }
}
