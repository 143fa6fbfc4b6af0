package ru.ralvevex.pos

import androidx.compose.runtime.MutableState

private class LoginAction(
    private val model: AuthModel,
    private val user: MutableState<String>,
    private val secret: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        model.login(
            user.value,
            secret.value,
        )
        // Cleared only after login has read both values; clearing first would submit an empty
        // secret.
        secret.value = ""
    }
}
