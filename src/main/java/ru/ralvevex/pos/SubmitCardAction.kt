/*
 * Calls the given submit callback with "card" each time it is invoked.
 */
package ru.ralvevex.pos

private class SubmitCardAction(private val submit: (String) -> Unit) : Function0<Unit> {
    override fun invoke() = submit("card")
}
