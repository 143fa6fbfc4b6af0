/*
 * Text for the guest-search button, set at font size 17.
 */
package ru.ralvevex.pos

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

private class FindGuestLabel(
    private val hall: Boolean,
    private val order: BoardOrder?,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        // Hall mode or a null order shows the plain search text; only a non-hall order with an
        // order gets the attach wording.
        Text(
            if (hall || order == null) "Найти гостя" else "Найти и привязать",
            fontSize = 17.sp,
        )
    }
}
