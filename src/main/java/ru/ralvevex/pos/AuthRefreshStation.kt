package ru.ralvevex.pos

class AuthRefreshStation(
    private val client: PosApi,
) : (AuthState) -> AuthState {
    override fun invoke(state: AuthState): AuthState {

        val site =
            client.site()

        // The station is read after the new site is applied.
        val next =
            state.withSite(site)

        val id =
            next.station

        // Without a station, only the loading flag is cleared; existing stationOrders stay.
        if (id == null) {

            return next.copy(
                stationLoading =
                    false
            )
        }

        return next.copy(
            stationLoading =
                false,
            stationOrders =
                client.stationOrders(id)
        )
    }
}
