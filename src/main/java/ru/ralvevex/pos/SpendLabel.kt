/*
 * Button text that states the spend as given, so 150 reads "Списать 150 б." and zero is shown too.
 */
package ru.ralvevex.pos

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private class SpendLabel(private val spend: Int) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        Text("Списать $spend б.")
    }
}
