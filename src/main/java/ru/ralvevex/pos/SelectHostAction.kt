/*
 * Callback that reads host from the captured state when invoked and passes it to select.
 */
package ru.ralvevex.pos

private class SelectHostAction(
    private val model: AuthModel,
    private val s: AuthState,
) : () -> Unit {
    override fun invoke() {
        model.select(s.host)
    }
}
