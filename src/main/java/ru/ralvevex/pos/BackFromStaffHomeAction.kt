/*
 * Zero-argument callback whose only step is calling back on the given model.
 */
package ru.ralvevex.pos

private class BackFromStaffHomeAction(
    private val model: AuthModel,
) : () -> Unit {
    override fun invoke() {
        model.back()
    }
}
