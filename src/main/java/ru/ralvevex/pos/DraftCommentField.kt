/*
 * Renders the order comment as an outlined text field bound to the draft, with edits routed
 * through SetDraftComment.
 */
package ru.ralvevex.pos

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Shows the editable order comment field. */
@Composable
internal fun LazyItemScope.DraftCommentField(draft: OrderDraft, editing: Boolean) {
    // When editing is false the field is disabled, so text shows but can't change; maxLines bounds
    // only visible height, since length is capped in SetDraftComment.
    OutlinedTextField(
        value = draft.comment,
        onValueChange = SetDraftComment(draft),
        label = { Text("Комментарий") },
        modifier = Modifier.fillMaxWidth().padding(top = 16.dp),
        enabled = editing,
        maxLines = 3,
    )
}
