/*
 * Fills the state with the host's site from a new client and the vault's availability for that
 * host.
 */
package ru.ralvevex.pos

internal class AuthModelSelect(
    private val host: String,
    private val model: AuthModel,
) : (AuthState) -> AuthState {
    override fun invoke(current: AuthState): AuthState {
        return current.copy(
            site = PosApi(host).site(),
            pin = model.vault.available(host),
        )
    }
}
