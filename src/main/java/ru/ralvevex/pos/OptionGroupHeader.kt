/*
 * Draws the heading for one option group in a lazy list. It shows a divider, then the group name
 * in bold, then a muted line stating the group's selection rule. For required groups, that line
 * also shows how many options are picked so far.
 */
package ru.ralvevex.pos

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class OptionGroupHeader(
  private val group: OptionGroup,
  private val count: Int
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        HorizontalDivider(modifier = Modifier.padding(0.dp, 8.dp), color = divider)
        Text(group.name, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        // An optional group (min 0, max 3) reads "По желанию, до 3". Otherwise count is shown
        // against the requirement: min 1, max 1 with nothing picked gives "Выбрано 0 · нужно 1",
        // and min 1, max 3 gives "нужно 1–3".
        val rule =
          if (group.min == 0) "По желанию, до ${group.max}"
          else "Выбрано $count · нужно ${if (group.min == group.max) group.min.toString()
          else "${group.min}–${group.max}"}"
        Text(rule, color = muted)
    }
}
