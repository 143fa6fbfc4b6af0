package ru.ralvevex.pos

import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
/** Builds the board workflow stage tabs.
 * @param tabs Board stages shown as tabs.
 * @param lanes Orders grouped by stage; their counts are shown in the tab labels.
 * @param selectedState Currently selected board stage. */ private fun LaneTabs(
    tabs: List<BoardStage>,
    lanes: Map<BoardStage, List<BoardOrder>>,
    selectedState: MutableState<BoardStage>
) {
    // Tabs follow the order of the tabs list, not the key order of lanes.
    tabs.forEach { stage ->
        val count = lanes[stage].orEmpty().size
        Tab(
            selected = selectedState.value == stage,
            onClick = { selectedState.value = stage },
            modifier = Modifier.heightIn(min = 48.dp),
            text = { Text("${stage.title} · $count", color = stage.foreground) }
        )
    }
}
