/*
 * Builds the table-bill button caption, choosing the wording by whether any guest entry is
 * positive.
 */
package ru.ralvevex.pos

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
/** Builds rendered-output labels for Orders board content. */ fun RowScope.BillAmountLabel(currentBill: TableBill) {
    // An empty or all-zero guests list falls through to the whole-table wording.
    val label = if (currentBill.guests.any { it > 0 }) {
        "По гостям или весь стол · ${rubles(currentBill.amount)}"
    } else {
        "Рассчитать стол · ${rubles(currentBill.amount)}"
    }
    Text(label)
}
