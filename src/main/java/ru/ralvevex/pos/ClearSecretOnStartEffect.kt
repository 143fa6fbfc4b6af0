/*
 * Adapts a lifecycle start-stop effect: each start invocation returns a new ClearSecretOnStop
 * holding the scope and secret, so the later stop or dispose step empties the secret.
 */
package ru.ralvevex.pos

import androidx.compose.runtime.MutableState
import androidx.lifecycle.compose.LifecycleStartStopEffectScope
import androidx.lifecycle.compose.LifecycleStopOrDisposeEffectResult

private class ClearSecretOnStartEffect(
    private val secret: MutableState<String>,
) : (
        LifecycleStartStopEffectScope,
    ) -> LifecycleStopOrDisposeEffectResult {
    override fun invoke(scope: LifecycleStartStopEffectScope): LifecycleStopOrDisposeEffectResult {
        return ClearSecretOnStop(scope, secret)
    }
}
