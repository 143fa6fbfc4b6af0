/*
 * Reloads the site into the state. When the updated state has a station, it also replaces
 * stationOrders with that station's orders from the client.
 */
package ru.ralvevex.pos

class AuthRefreshStation(
    private val client: PosApi,
) : (AuthState) -> AuthState {
    override fun invoke(state: AuthState): AuthState {

        val site =
            client.site()

        val next =
            state.withSite(site)

        val id =
            next.station

        // Without a station, existing stationOrders stay.
        if (id == null) {

            return next
        }

        return next.copy(
            stationOrders =
                client.stationOrders(id)
        )
    }
}
