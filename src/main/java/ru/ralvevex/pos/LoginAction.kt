/*
 * Signs in by resuming a vault session in PIN mode or by username and password, then loads the
 * site, employee and board data.
 */
package ru.ralvevex.pos

import androidx.compose.runtime.MutableState

internal suspend fun loginAction(
    state: AuthState,
    client: PosApi,
    model: AuthModel,
    host: String,
    password: String,
    username: String,
): AuthState {
    if (state.pin) client.resume(model.vault.read(host, password)) else client.login(username.trim(), password)
    val employee = client.employee()
    // Clearing happens only after a password login succeeds, because a failing call above throws
    // first.
    if (!state.pin) model.vault.clear()
    return model.fetch(
        state.copy(
            site = client.site(),
            employee = employee,
        ),
        client,
    )
}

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
        secret.value = ""
    }
}
