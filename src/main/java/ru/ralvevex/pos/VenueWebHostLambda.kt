/*
 * Hands the host to onWeb when it is non-null, otherwise does nothing.
 */
package ru.ralvevex.pos

class VenueWebHostLambda(
    private val host: String?,
    private val onWeb: Function1<String, Unit>
) : Function0<Unit> {
    override operator fun invoke() {
        host?.let(onWeb::invoke)
    }
}
