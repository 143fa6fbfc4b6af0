/*
 * An exception that carries only a reason string, with no message or cause passed to Exception.
 */
package ru.ralvevex.pos

class OrderRejected(val reason: String) : Exception()
