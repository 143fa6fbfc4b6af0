package ru.ralvevex.pos

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.StateFlow

/**
 * Which workspace the worker has opened; null means none is opened. The choice is kept
 * in the [SavedStateHandle], so it survives process death and rotation.
 */
class WorkspaceModel(private val state: SavedStateHandle) : ViewModel() {
    val workspace: StateFlow<String?> = state.getStateFlow(WORKSPACE, null)

    /** Opens the workspace at [host], which must already be a plain host as [Venue.host] reads it. */
    fun open(host: String) {
        // Throws IllegalArgumentException unless host already equals what Venue.host returns, so
        // only that form gets saved.
        require(Venue.host(host) == host)
        state.set(WORKSPACE, host)
    }

    /** Clears the opened workspace. */
    fun leave() {
        state.set(WORKSPACE, null)
    }

    private companion object {
        /**
         * Renaming this key loses choices saved under the old key.
         */
        const val WORKSPACE = "workspace"
    }
}
