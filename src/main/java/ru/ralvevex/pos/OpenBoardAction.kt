/*
 * Callback that forwards each invocation to the model's openBoard method.
 */
package ru.ralvevex.pos

private class OpenBoardAction(
    private val model: AuthModel,
) : () -> Unit {
    override fun invoke() {
        model.openBoard()
    }
}
