/*
 * Reloads the employee, then either fetches status or changes the binding for action, which
 * requires old to be non-null.
 */
package ru.ralvevex.pos

internal suspend fun AuthModel.updateState(
    state: AuthState,
    client: PosApi,
    action: String,
    old: Binding?,
): AuthState {
    val current = state.copy(employee = client.employee())
    return if (action == "status") {
        fetch(current, client)
    } else {
        current.copy(binding = client.binding(action, checkNotNull(old).generation))
    }
}
