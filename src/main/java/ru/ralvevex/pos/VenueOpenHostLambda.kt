/*
 * Passes the host to onOpen when it is non-null, otherwise does nothing.
 */
package ru.ralvevex.pos

class VenueOpenHostLambda(
    private val host: String?,
    private val onOpen: Function1<String, Unit>
) : Function0<Unit> {
    override operator fun invoke() {
        host?.let(onOpen::invoke)
    }
}
