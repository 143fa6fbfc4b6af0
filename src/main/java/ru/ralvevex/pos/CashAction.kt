package ru.ralvevex.pos

import java.io.IOException

/** A board action: takes the state and the client, returns the next state. */
internal fun interface Action : (AuthState, PosApi) -> AuthState

internal suspend fun cashAction(
    state: AuthState,
    block: Action,
    client: PosApi,
): AuthState = try {
    // The old notice and board message are cleared before the action runs.
    block(state.copy(notice = null, boardMessage = null), client)
} catch (e: IOException) {
    // The request may have gone through, so busy is dropped.
    state.copy(notice = ANSWER_LOST, busy = false)
}

internal const val ANSWER_LOST = "Ответ потерян. Обновите заказы и сверьте статус перед повтором."
