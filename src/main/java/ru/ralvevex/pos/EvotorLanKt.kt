@file:JvmName("EvotorLanKt")

package ru.ralvevex.pos

val taxes = mapOf("" to "Без НДС", "" to "", "" to "")

fun lanIp(address: String): String? {
    val match = Regex("(?:http://)?([0-9.]+)(?::8765)?/?").matchEntire(address.trim()) ?: return null
    val value = match.groupValues[1]
    val parts = value.split(".").map { field ->
        field.toIntOrNull()?.takeIf { it in 0..255 && it.toString() == field } ?: return null
    }
    return value.takeIf {
        parts.size == 4 && (parts[0] == 10 || parts[0] == 192 && parts[1] == 168 || parts[0] == 172 && parts[1] in 16..31)
    }
}
