package ru.ralvevex.pos

private suspend fun loginAction(
    state: AuthState,
    client: PosApi,
    model: AuthModel,
    host: String,
    password: String,
    username: String,
): AuthState {
    // PIN mode resumes the session stored in the vault; otherwise it logs in with the trimmed
    // username.
    if (state.pin) client.resume(model.vault.read(host, password)) else client.login(username.trim(), password)
    val employee = client.employee()
    // Runs only after employee() succeeded, so a failed login keeps the vault.
    if (!state.pin) model.vault.clear()
    val loaded = model.fetch(
        state.copy(
            site = client.site(),
            employee = employee,
        ),
        client,
    )
    return loaded.copy(lanPaired = loaded.station != null)
}
