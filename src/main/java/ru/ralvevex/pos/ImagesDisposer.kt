/*
 * Shuts the image loader down when the owning disposable effect leaves composition.
 */
package ru.ralvevex.pos

import androidx.compose.runtime.DisposableEffectResult
import coil.ImageLoader

internal class ImagesDisposer(
    private val images: ImageLoader,
) : DisposableEffectResult {
    override fun dispose() = images.shutdown()
}
