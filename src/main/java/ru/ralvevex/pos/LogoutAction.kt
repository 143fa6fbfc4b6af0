/*
 * Callback that forwards each invocation to the model's logout method.
 */
package ru.ralvevex.pos

private class LogoutAction(
    private val model: AuthModel,
) : () -> Unit {
    override fun invoke() {
        model.logout()
    }
}
