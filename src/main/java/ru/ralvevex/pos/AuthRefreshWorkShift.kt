/*
 * Replaces the state's work shift with the one the client returns.
 */
package ru.ralvevex.pos

class AuthRefreshWorkShift(
    private val client: PosApi,
) : (AuthState) -> AuthState {
    override fun invoke(state: AuthState): AuthState =
        state.copy(
            workShift = client.workShift(),
        )
}
