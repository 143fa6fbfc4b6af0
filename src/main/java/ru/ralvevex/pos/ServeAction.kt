/*
 * Invoking bundles the captured order, station and atRegister flag into a Serving for serve.
 */
package ru.ralvevex.pos

internal class ServeAction(
    private val serve: (Serving) -> Unit,
    private val order: BoardOrder,
    private val station: String,
    private val atRegister: Boolean,
) : () -> Unit {
    override operator fun invoke() {
        serve(Serving(order, station, atRegister))
    }
}
