package ru.ralvevex.pos

/** Hall screen tabs, each with its display label. */
enum class HallView(val label: String) {
    /**
     * Declaration order fixes each constant's ordinal, so reordering changes those values.
     */
    SERVE("К подаче"), REQUESTS("Заявки"), MAP("Схема"), TABLES("Столы"), BOARD("Доска")
}
