/*
 * Zero-argument callback calling openOrderMenu on the model, same as OpenOrderMenuAction.
 */
package ru.ralvevex.pos

private class OpenOrderMenuFromGroup(
    private val model: AuthModel,
) : () -> Unit {
    override fun invoke() {
        model.openOrderMenu()
    }
}
