package ru.ralvevex.pos

/**
 * Checks the paired EvotorLan: with no link it throws Notice, otherwise it pings that link.
 */
internal object CheckLanAction : (EvotorLan) -> String {
    override fun invoke(lan: EvotorLan): String {
        val url = lan.link() ?: throw Notice("Подключите Эвотор по коду.")
        lan.ping(url)
        return "Эвотор ответил по Wi-Fi"
    }
}
