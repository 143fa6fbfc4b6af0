/*
 * Callback that forwards each invocation to the model's openOrderMenu method.
 */
package ru.ralvevex.pos

private class OpenOrderMenuAction(
    private val model: AuthModel,
) : () -> Unit {
    override fun invoke() {
        model.openOrderMenu()
    }
}
