package ru.ralvevex.pos

import java.io.IOException

internal suspend fun cashAction(
    state: AuthState,
    block: Action,
    client: PosApi,
): AuthState = try {
    // The old notice and hint are cleared before the action runs.
    block(state.copy(notice = null, hint = null), client)
} catch (e: IOException) {
    // The request may have gone through, so busy and pending are dropped.
    state.copy(error = ANSWER_LOST, notice = null, busy = false, pending = null)
}

internal const val ANSWER_LOST = "Ответ потерян. Обновите заказы и сверьте статус перед повтором."
