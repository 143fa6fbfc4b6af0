package ru.ralvevex.pos

import java.io.IOException

private suspend fun hallAction(state: AuthState, action: (AuthState, PosApi) -> AuthState, client: PosApi): AuthState {
    return try {
        // Clears the previous status before the action runs; exceptions other than IOException
        // reach the caller.
        action(state.copy(status = null), client)
    } catch (_: IOException) {
        // The request may have reached the server, so a blind retry is discouraged.
        state.copy(error = "Ответ потерян. Обновите заказы и сверьте статус перед повтором.", status = null, working = false)
    }
}
