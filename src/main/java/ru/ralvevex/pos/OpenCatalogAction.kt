/*
 * Internal callback that forwards each invocation to the model's openCatalog method.
 */
package ru.ralvevex.pos

internal class OpenCatalogAction(
    private val model: AuthModel,
) : () -> Unit {
    override fun invoke() {
        model.openCatalog()
    }
}
