/*
 * Callback that forwards each invocation to the model's openStation method.
 */
package ru.ralvevex.pos

private class OpenStationAction(
    private val model: AuthModel,
) : () -> Unit {
    override fun invoke() {
        model.openStation()
    }
}
