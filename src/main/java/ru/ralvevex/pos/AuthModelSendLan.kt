/*
 * Sends an order over the Evotor LAN, raising a Notice when it cannot be sent for the current site
 * or no link exists.
 */
package ru.ralvevex.pos

internal class AuthModelSendLan(
    private val order: BoardOrder,
    private val model: AuthModel,
) : (EvotorLan) -> String {
    override fun invoke(lan: EvotorLan): String {
        if (!order.canSendLan(model.state.value.site)) throw Notice("Проверьте статус заказа.")
        return lan.send(order.id, lan.link() ?: throw Notice("Подключите Эвотор по коду."))
    }
}
