/*
 * Writes each new input string into the shared address state, replacing what was there.
 */
package ru.ralvevex.pos

import androidx.compose.runtime.MutableState

class VenueAddressLambda(private val addressState: MutableState<String>) : Function1<String, Unit> {
        override operator fun invoke(input: String) {
            addressState.value = input
        }
    }
