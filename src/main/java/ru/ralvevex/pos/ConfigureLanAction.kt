package ru.ralvevex.pos

/**
 * Pairs EvotorLan with the given address, code and tax and returns a success message; pairing
 * errors propagate uncaught.
 */
internal class ConfigureLanAction(
    private val address: String,
    private val code: String,
    private val tax: String,
) : (EvotorLan) -> String {
    override fun invoke(lan: EvotorLan): String {
        lan.pair(address, code, tax)
        return "Эвотор подключён"
    }
}
