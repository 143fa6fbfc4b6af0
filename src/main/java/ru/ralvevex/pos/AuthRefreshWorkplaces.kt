/*
 * Reloads the site from the client and applies it through withSite.
 */
package ru.ralvevex.pos

class AuthRefreshWorkplaces(
    private val client: PosApi
) : (AuthState) -> AuthState {

    override fun invoke(state: AuthState): AuthState =
        state.withSite(client.site())
}
