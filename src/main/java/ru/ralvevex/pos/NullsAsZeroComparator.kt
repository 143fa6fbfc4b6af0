/*
 * Compares nullable Ints with null counted as 0, so null ties with 0 and precedes 1.
 */
package ru.ralvevex.pos

import kotlin.comparisons.compareValues

private class NullsAsZeroComparator<T> : Comparator<Int?> {
    override fun compare(a: Int?, b: Int?) = compareValues(a ?: 0, b ?: 0)
}
