/*
 * Deletes a saved draft from preferences and drops it from the in-memory drafts only if that
 * deletion is committed; otherwise the payload is written back under the scope key.
 */
package ru.ralvevex.pos

import kotlinx.coroutines.CoroutineScope

internal class RemovedDraftSave(
    private val model: AuthModel,
    private val scope: String,
    private val key: String,
    private val target: Long?,
    private val current: AuthState,
    private val payload: String,
) {
    operator fun invoke(coroutineScope: CoroutineScope): Boolean {
        val edit = model.prefs.edit().remove(scope).remove(key)
        if (target == null && current.draftTable.isNotEmpty()) {
            edit.remove("$scope:last-table")
        }
        // Uses commit() rather than apply() because its result decides whether the in-memory draft
        // is dropped.
        val removed = edit.commit()
        if (removed) {
            model.drafts.remove(key)
        } else {
            // Restore the pending payload when the removal could not be committed
            model.prefs.edit().putString(scope, payload).apply()
        }
        return removed
    }
}
