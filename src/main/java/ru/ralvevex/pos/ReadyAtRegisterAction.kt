/*
 * Marks an item ready from the register when its station is not enabled, then reloads the order
 * and serving list.
 */
package ru.ralvevex.pos

internal class ReadyAtRegisterAction(
    private val item: BoardItem,
    private val boardOrder: BoardOrder,
    private val model: AuthModel,
) : (AuthState, PosApi) -> AuthState {
    /**
     * A null site or an enabled station leaves the state unchanged.
     */
    override fun invoke(state: AuthState, client: PosApi): AuthState = if (state.site?.enabled(item.station) != false) {
        state
    } else {
        client.changeStationItem(boardOrder.id, item.id, "ready")
        model.updateBoardOrder(state, client.order(boardOrder.id)).copy(servingOrders = client.servingOrders())
    }
}

private class ReadyAtRegisterClick(
    private val readyAtRegister: (BoardItem) -> Unit,
    private val line: BoardItem,
) : () -> Unit {
    override operator fun invoke() {
        readyAtRegister(line)
    }
}
