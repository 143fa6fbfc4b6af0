/*
 * Stop-or-dispose result that empties the held secret text when the lifecycle effect stops or is
 * disposed.
 */
package ru.ralvevex.pos

import androidx.compose.runtime.MutableState
import androidx.lifecycle.compose.LifecycleStartStopEffectScope
import androidx.lifecycle.compose.LifecycleStopOrDisposeEffectResult

class ClearSecretOnStop(
    private val scope: LifecycleStartStopEffectScope,
    private val secret: MutableState<String>,
) : LifecycleStopOrDisposeEffectResult {
    override fun runStopOrDisposeEffect() {
        secret.value = ""
    }
}
