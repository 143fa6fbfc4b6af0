/*
 * Message-less exception type, distinguished only by its class.
 */
package ru.ralvevex.pos

class GuestMissing : Exception()
