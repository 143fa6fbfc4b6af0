package ru.ralvevex.pos

/** An action an operator can take on a counter order's cash payment. */
enum class CounterCashAction {
    /**
     * Ordinals follow this declaration order, so reordering changes ordinal and compareTo results.
     */
    SEND, CONFIRM, EVOTOR_SEND, EVOTOR_RETRY,
}
