/*
 * Stores the cached catalog, which may be null, into the model's observable state.
 */
package ru.ralvevex.pos

import kotlinx.coroutines.CoroutineScope

internal suspend fun AuthModel.applyCatalog(scope: CoroutineScope, cached: Catalog?) {
    state.value = state.value.copy(catalog = cached)
}
