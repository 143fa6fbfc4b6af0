/*
 * Sends an order payload to the server and folds the outcome into an AuthState. The payload is
 * first committed to prefs under scope unless saved is set. An append_order_id field, if present,
 * is taken out of the body and passed separately. After a successful send, RemovedDraftSave runs
 * on the main thread without cancellation, and its Boolean result decides pendingOrder and the
 * draft table.
 */
package ru.ralvevex.pos

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun AuthModel.submitOrder(
    state: AuthState,
    saved: String?,
    scope: String,
    payload: String,
    client: PosApi,
    key: String,
    current: AuthState,
): AuthState {
    // The write is skipped when saved is non-null, and a failed commit returns before any network
    // call.
    if (saved == null && !prefs.edit().putString(scope, payload).commit()) {
        return state.copy(
            notice = "Не удалось сохранить отправку. Повторите.",
            pendingOrder = false,
        )
    }
    val order = try {
        val body = JSONObject(payload)
        // remove returns the field's value, and as? Number gives null when the field is absent or
        // not numeric, so sendOrder then gets null.
        val append = body.remove("append_order_id") as? Number
        client.sendOrder(body, append?.toLong()) to append?.toLong()
    } catch (error: OrderRejected) {
        // A rejection drops the stored payload, and pendingOrder stays true only if that removal
        // fails to commit.
        return state.copy(
            notice = error.reason,
            pendingOrder = !prefs.edit().remove(scope).commit(),
        )
    } catch (_: IOException) {
        // The stored payload and pendingOrder are left as they are, so the same payload can be
        // sent again.
        return state.copy(
            notice = "Сервер не подтвердил заказ. Повторите ту же отправку.",
        )
    }
    val removed = try {
        // Local bookkeeping runs on the main thread and is not interrupted by cancellation.
        withContext(NonCancellable + Dispatchers.Main) {
            RemovedDraftSave(this@submitOrder, scope, key, order.second, current, payload)(this)
        }
    } catch (error: OrderRejected) {
        return state.copy(
            notice = error.reason,
            pendingOrder = !prefs.edit().remove(scope).commit(),
        )
    } catch (_: IOException) {
        return state.copy(
            notice = "Сервер не подтвердил заказ. Повторите ту же отправку.",
        )
    }
    // For an append, the returned order replaces its match in the board list, or is added if
    // missing, and the catalog is closed.
    if (removed && order.second != null) {
        val kept = state.orders.orEmpty()
        val appended = if (kept.any { it.id == order.first.id }) {
            kept.map { if (it.id == order.first.id) order.first else it }
        } else {
            kept + order.first
        }
        return state.copy(
            catalog = null,
            pendingOrder = false,
            orders = appended,
            catalogOpen = false,
            boardMessage = "Позиции добавлены",
            detailsId = order.first.id,
        )
    }
    // pendingOrder stays true while removed is false, and a null orders list stays null.
    return state.copy(
        pendingOrder = !removed,
        createdOrder = order.first,
        orders = state.orders?.map {
            if (it.id == order.first.id) order.first else it
        },
        appendOrder = if (order.second != null) order.first else null,
        draftTable = if (removed && order.second == null) "" else state.draftTable,
    )
}
