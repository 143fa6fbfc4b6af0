/*
 * Add-button action that passes the chosen variant and selected option ids to add, and does
 * nothing while no variant is chosen.
 */
package ru.ralvevex.pos

private class DishPickerAddAction(
    private val variant: Variant?,
    private val add: (Variant, Set<Long>) -> Unit,
    private val selected: Set<Long>
) : () -> Unit {
    override fun invoke() {
        val v = variant ?: return
        add(v, selected)
    }
}
