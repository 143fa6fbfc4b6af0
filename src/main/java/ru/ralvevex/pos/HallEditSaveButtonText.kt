/*
 * Picks the save button's label: a request always gets the accept label, Transfer depends on
 * target and selection, and any other edit gets the plain save label.
 */
package ru.ralvevex.pos

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class HallEditSaveButtonText(
    private val request: Boolean,
    private val edit: HallEdit,
    private val order: BoardOrder,
    private val target: MutableState<String?>,
    private val selected: MutableState<Set<Long>>,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text(
            if (request) {
                "Принять заявку"
            } else if (edit == HallEdit.Transfer) {
                val targetName = target.value

                // Without a target the label just says transfer; an empty selection or one as
                // large as the order counts as the whole order, while 2 of 5 selected shows "2
                // поз.".
                if (targetName == null) {
                    "Перенести"
                } else if (selected.value.isEmpty() || selected.value.size == order.items.size) {
                    "Весь заказ → $targetName"
                } else {
                    "${selected.value.size} поз. → $targetName"
                }
            } else {
                "Сохранить"
            },
        )
    }
}
