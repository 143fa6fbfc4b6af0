package ru.ralvevex.pos

/**
 * Binds one line, so the click handler needs no arguments.
 */
private class ReadyAtRegisterAction(
    private val readyAtRegister: (BoardItem) -> Unit,
    private val line: BoardItem,
) : () -> Unit {
    override operator fun invoke() {
        readyAtRegister(line)
    }
}
