/*
 * Builds the label for the table payment button from the selected bill and the chosen guest.
 */
package ru.ralvevex.pos

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class TablePaymentButtonLabel(
    private val selected: TableBill,
    private val guestState: MutableState<Int?>
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        // guestState is read during composition, so the label recomposes whenever the guest
        // selection changes.
        Text(paymentLabel(guestState.value) + " · на кассу · " + rubles(selected.amount))
    }
}
