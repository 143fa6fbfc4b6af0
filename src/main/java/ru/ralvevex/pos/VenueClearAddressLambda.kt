/*
 * Empties the shared address state, which also makes VenueClearButtonContent stop showing its
 * button.
 */
package ru.ralvevex.pos

import androidx.compose.runtime.MutableState

class VenueClearAddressLambda(private val addressState: MutableState<String>) : Function0<Unit> {
        override operator fun invoke() {
            addressState.value = ""
        }
    }
