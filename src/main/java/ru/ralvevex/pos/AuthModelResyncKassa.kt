package ru.ralvevex.pos

// Пересинхронизация кассы нужна только при оплате через кассу без облака Эвотора;
// после неё доска перечитывается, а ответ сервера сохраняется в состоянии.
internal object AuthModelResyncKassa : Action {
    override fun invoke(current: AuthState, client: PosApi): AuthState {
        // A null site or a null kassaPayment also returns the state unchanged, with no request.
        if (current.site?.kassaPayment != true || current.site.evotorCloud) return current
        val info = client.resyncKassa()
        return current.copy(
            orders = client.board(current.site?.counter == true),
            boardMessage = info,
        )
    }
}
