package ru.ralvevex.pos

import java.io.IOException

/**
 * Sends a shift change; a conflict keeps the server's shift and shows its reason, while a lost
 * answer clears workShift and asks for a status refresh.
 */
internal suspend fun changeWorkShift(current: AuthState, client: PosApi, action: String, memberId: Long, snapshot: String): AuthState =
    try {
        current.copy(workShift = client.changeWorkShift(action, memberId, snapshot))
    } catch (conflict: WorkShiftConflict) {
        current.copy(workShift = conflict.shift, notice = conflict.reason)
    } catch (e: IOException) {
        current.copy(workShift = null, notice = "Ответ потерян. Обновите статус смены.")
    }
