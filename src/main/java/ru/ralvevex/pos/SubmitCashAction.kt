/*
 * Calls the given submit callback with "cash" each time it is invoked.
 */
package ru.ralvevex.pos

private class SubmitCashAction(private val submit: (String) -> Unit) : Function0<Unit> {
    override fun invoke() = submit("cash")
}
