/*
 * Supplies the initial selected-tab state as a new MutableIntState starting at index 0, the first
 * tab.
 */
package ru.ralvevex.pos

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf

internal object StationScreenSelectedInit : () -> (MutableIntState) {
    override fun invoke(): MutableIntState = mutableIntStateOf(0)
}
