/*
 * Zero-argument callback that calls back on the given model each time it is invoked.
 */
package ru.ralvevex.pos

private class BackAction(
    private val model: AuthModel,
) : () -> Unit {
    override fun invoke() {
        model.back()
    }
}
