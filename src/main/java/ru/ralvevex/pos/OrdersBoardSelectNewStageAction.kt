/*
 * Returns a handler that resets the selected stage to NEW.
 */
package ru.ralvevex.pos

import androidx.compose.runtime.MutableState

private fun selectNewStageAction(selectedState: MutableState<BoardStage>): () -> Unit = { selectedState.value = BoardStage.NEW }
