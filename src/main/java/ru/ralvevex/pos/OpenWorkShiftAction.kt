/*
 * Callback that forwards each invocation to the model's openWorkShift method.
 */
package ru.ralvevex.pos

private class OpenWorkShiftAction(
    private val model: AuthModel,
) : () -> Unit {
    override fun invoke() {
        model.openWorkShift()
    }
}
