/*
 * Shows a clear icon button only while the address state holds text, and pressing it runs
 * VenueClearAddressLambda to empty that state.
 */
package ru.ralvevex.pos

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class VenueClearButtonContent(private val addressState: MutableState<String>) {
    @Composable
    operator fun invoke() {
        if (addressState.value.isNotEmpty()) {
            IconButton(onClick = VenueClearAddressLambda(addressState)) {
                // Passing null as the content description gives the icon no spoken label.
                Icon(Icons.Default.Clear, null) }
        }
    }
}
