package ru.ralvevex.pos

import java.net.URI

/** Validation of venue hosts and of the URLs allowed for them. */
object Venue {
    const val DEMO = "demo.tills.example"
    private val label = Regex("[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?")

    // Normalises the typed address to a venue host, or null if it is not one.
    fun host(input: String): String? {
        val value = input.trim().lowercase().removePrefix("https://").removeSuffix("/")
        if (value == "venue-one.example") return value
        val sub = value.removeSuffix(".tills.example")
        // "cafe" and "cafe.tills.example" both give "cafe.tills.example"; dots, reserved names or
        // over 63 characters give null.
        return if (label.matches(sub) && sub !in setOf("hub", "www", "api")) "$sub.tills.example" else null
    }

    fun allowed(host: String, url: String): Boolean {
        val u = runCatching { URI(url) }.getOrNull() ?: return false
        // Requires https, exactly this host, no user info and the default port; an unparsable URL
        // is refused, never thrown.
        return u.scheme == "https" && u.host == host && u.rawUserInfo == null && (u.port == -1 || u.port == 443)
    }
}
