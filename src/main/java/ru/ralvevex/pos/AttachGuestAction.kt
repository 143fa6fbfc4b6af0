/*
 * Attaches a guest, looked up by phone, to an order, but only when the site has loyalty enabled
 * and the order is unpaid. Counter sites attach straight away. Hall sites first check hall bonus
 * eligibility, then re-read the order and stop with a notice if it moved on. On success the
 * missing and found guest fields are cleared and the notice names the order by number, or by id
 * when there is no number.
 */
package ru.ralvevex.pos

import java.math.BigDecimal

@Suppress("LongParameterList")
internal class AttachGuestAction(
    private val order: BoardOrder,
    private val model: AuthModel,
    private val name: String?,
    private val phone: String,
    private val birth: String,
) : Action {
    override fun invoke(state: AuthState, api: PosApi): AuthState {
        val config = state.site
        if (config?.loyalty != true || state.issuedOnly || order.paid) return state
        if (!config.counter) {
            if (!canUseHallBonus(order, state)) return state
            // Hall orders are re-read so a guest is never attached to an order that changed meanwhile
            val current = api.order(order.id)
            if (guestChanged(current, state)) {
                return model.updateBoardOrder(state, current).copy(notice = "Заказ изменился. Проверьте гостя.")
            }
        }
        // enroll runs outside the try, so a GuestMissing thrown by it is not caught below.
        name?.let { api.enroll(phone, it, birth) }
        return try {
            model.updateBoardOrder(state, api.attach(order.id, phone)).copy(
                missingGuest = null,
                foundGuest = null,
                notice = "Гость привязан к заказу №${order.number ?: order.id}",
            )
        } catch (missing: GuestMissing) {
            // An unknown phone keeps the order and phone in missingGuest instead of failing the
            // action.
            state.copy(missingGuest = order.id to phone)
        }
    }

    /**
     * True when the re-read order no longer qualifies, its guest phone or table differs from the
     * original, or any amount is already spent; spent must parse as a decimal.
     */
    private fun guestChanged(current: BoardOrder, state: AuthState): Boolean =
        !canUseHallBonus(current, state) ||
            current.guest?.phone != order.guest?.phone ||
            current.table != order.table ||
            BigDecimal(current.spent).signum() > 0
}
