/*
 * Puts the demo host Venue.DEMO into the address state, replacing any typed text.
 */
package ru.ralvevex.pos

import androidx.compose.runtime.MutableState

class VenueDemoHostLambda(private val addressState: MutableState<String>) : Function0<Unit> {
        override operator fun invoke() {
            addressState.value = Venue.DEMO
        }
    }
