package ru.ralvevex.pos

/** A member's work shift: its state, times, the open orders and their count. */
data class WorkShift(
    val state: String,
    val memberId: Long?,
    val date: String,
    val startedAt: String?,
    val endedAt: String?,
    val openOrders: List<ShiftOrder>,
    val openCount: Int,
    val snapshot: String,
)
