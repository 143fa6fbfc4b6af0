package ru.ralvevex.pos

/** Raised when a shift request conflicts with [shift]; [reason] tells why. */
class WorkShiftConflict(val shift: WorkShift, val reason: String) : Exception()
