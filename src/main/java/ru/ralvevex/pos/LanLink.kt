package ru.ralvevex.pos

/** A local-network link to the server: the address, the device token, the device id,
 * and the tax id. */
data class LanLink(val ip: String, val token: String, val device: String, val tax: String)
