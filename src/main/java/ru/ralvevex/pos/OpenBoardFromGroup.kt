/*
 * Zero-argument callback calling openBoard on the model, same as OpenBoardAction.
 */
package ru.ralvevex.pos

private class OpenBoardFromGroup(
    private val model: AuthModel,
) : () -> Unit {
    override fun invoke() {
        model.openBoard()
    }
}
