/*
 * Opens the fixed privacy page through the UriHandler and records in linkUnavailableState whether
 * that attempt threw.
 */
package ru.ralvevex.pos

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.UriHandler

class VenuePrivacyLinkLambda(
    private val scope: ColumnScope,
    private val handler: UriHandler,
    private val linkUnavailableState: MutableState<Boolean>
) : Function0<Unit> {
    override operator fun invoke() {
        // A successful open sets the flag back to false, so an earlier failure is not still shown.
        linkUnavailableState.value = runCatching {
            handler.openUri("https://tills.example/android/privacy/")
        }.isFailure
    }
}
