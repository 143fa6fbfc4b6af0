/*
 * Returns a handler that writes option into hallViewState.
 */
package ru.ralvevex.pos

import androidx.compose.runtime.MutableState

private fun selectHallViewAction(option: HallView, hallViewState: MutableState<HallView>): () -> Unit = { hallViewState.value = option }
