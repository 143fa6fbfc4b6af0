/*
 * Redeems guest bonuses against a board order only after checking the request against a fresh
 * server copy. It then copies the guest's updated record to every listed order with the same
 * phone.
 */
package ru.ralvevex.pos

class AuthRedeem(
    private val amount: Int,
    private val order: BoardOrder,
    private val model: AuthModel
) : Action {

    override fun invoke(state: AuthState, client: PosApi): AuthState {

        if (state.issuedOnly) return state

        // The amount must be at least 1 and at most the order's redeem limit for the site, so a
        // limit of 0 makes the range 1..0 empty and rejects every amount.
        if (amount !in 1..order.redeemLimit(state.site)) return state

        // Re-read the order so the redemption is checked against the server's current version
        val verified = client.order(order.id)

        // Any of these aborts and shows the fresh order: a changed guest, payable sum or table, a
        // redeem limit now below the amount, or a site whose counter flag is false where
        // canUseHallBonus fails.
        if (
            verified.guest != order.guest ||
            verified.payable != order.payable ||
            verified.table != order.table ||
            state.site?.counter == false && !canUseHallBonus(verified, state) ||
            amount > verified.redeemLimit(state.site)
        ) {
            return model
                .updateBoardOrder(state, verified)
                .copy(
                    notice = "Заказ изменился. Проверьте баланс и сумму."
                )
        }

        val phone = checkNotNull(order.guest).phone

        val (updated, cashNoAnswer) =
            client.redeem(order.id, phone, amount)

        val next = model.updateBoardOrder(state, updated)

        return next.copy(
            orders =
                next.orders?.map {

                    if (
                        updated.guest != null &&
                        it.guest?.phone == updated.guest.phone
                    ) {

                        it.copy(guest = updated.guest)

                    } else {

                        it
                    }
                },

            notice =
                if (cashNoAnswer)
                    "Касса не ответила. Отправьте заказ на кассу ещё раз."
                else
                    null,

            boardMessage =
                "Списано бонусов: $amount"
        )
    }
}
