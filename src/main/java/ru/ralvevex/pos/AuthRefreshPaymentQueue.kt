/*
 * Replaces the payment queue in the state with the one the client returns for the binding's
 * generation.
 */
package ru.ralvevex.pos

class AuthRefreshPaymentQueue(
    private val client: PosApi,
    private val binding: Binding,
) : (AuthState) -> AuthState {
    override fun invoke(state: AuthState): AuthState =
        state.copy(
            paymentQueue = client.paymentQueue(binding.generation),
        )
}
