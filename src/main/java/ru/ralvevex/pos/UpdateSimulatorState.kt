/*
 * Performs one simulator payment call for an order and merges its result into the state, replacing
 * that order in the list and storing the returned session.
 */
package ru.ralvevex.pos

import java.io.IOException
import org.json.JSONObject

internal fun updateSimulatorState(
    client: PosApi,
    id: Long,
    command: JSONObject?,
    state: AuthState
): AuthState {
    // Sends the current request id and the binding generation, 0 when unbound; a Notice or an I/O
    // failure drops the session and shows a notice instead.
    return try {
        val result = client.simulatorPayment(
            id,
            command,
            state.simulatorPayment?.request?.id,
            state.binding?.generation ?: 0L
        )
        state.copy(
            orders = state.orders?.map { if (it.id == id) result.order else it },
            simulatorPayment = result
        )
    } catch (error: Notice) {
        state.copy(notice = error.text, simulatorPayment = null)
    } catch (e: IOException) {
        state.copy(
            notice = "\u041e\u0442\u0432\u0435\u0442 \u043f\u043e\u0442\u0435\u0440\u044f\u043d. \u041f\u0440\u043e\u0432\u0435\u0440\u044c\u0442\u0435 \u0441\u0442\u0430\u0442\u0443\u0441 \u0440\u0430\u0441\u0447\u0451\u0442\u0430.",
            simulatorPayment = null
        )
    }
}
