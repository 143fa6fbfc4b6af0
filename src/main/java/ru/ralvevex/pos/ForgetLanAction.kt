/*
 * Calls forget on the given EvotorLan and returns a fixed message.
 */
package ru.ralvevex.pos

internal object ForgetLanAction : (EvotorLan) -> String {
    override fun invoke(lan: EvotorLan): String {
        lan.forget()
        return "Привязка удалена с планшета"
    }
}
