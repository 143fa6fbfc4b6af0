/*
 * Keyboard action handler that passes the host to onOpen only when host is non-null, and otherwise
 * does nothing.
 */
package ru.ralvevex.pos

import androidx.compose.foundation.text.KeyboardActionScope

class VenueHostActionLambda(
    private val host: String?,
    private val onOpen: Function1<String, Unit>
) : Function1<KeyboardActionScope, Unit> {
    override operator fun invoke(action: KeyboardActionScope) {
        host?.let(onOpen::invoke)
    }
}
