/*
 * Compares nullable ints; null counts as 0, so null < 1.
 */
package ru.ralvevex.pos

private class NullAsZeroIntComparator : Comparator<Int?> {
    override fun compare(left: Int?, right: Int?): Int {
        return (left ?: 0).compareTo(right ?: 0)
    }
}
