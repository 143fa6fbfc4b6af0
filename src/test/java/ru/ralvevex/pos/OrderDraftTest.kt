/*
 * Exercises OrderDraft on its own: how add merges equal choices and drops invalid ones, how total
 * sums variant prices and option deltas, and how snapshot and restore carry a draft across without
 * firing its listener. All three tests share one product with an open and a stopped variant and a
 * group that needs one or two of Сметана and Укроп.
 */
package ru.ralvevex.pos

import java.math.BigDecimal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OrderDraftTest {
    private val small = Variant(1, "0.5 л", BigDecimal("200.00"), false)
    /**
     * Flagged true, so any line with it is dropped.
     */
    private val stopped = Variant(2, "1 л", BigDecimal("350.00"), true)
    private val product = Product(
        5, 3, "Борщ", "", null, null, true, listOf(small, stopped),
        listOf(OptionGroup(9, "Добавки", 1, 2, listOf(
            Option(11, "Сметана", BigDecimal("30.00"), false), Option(12, "Укроп", BigDecimal("0.00"), false),
        ))),
    )

    @Test fun linesMergeTheSameChoiceAndRefuseInvalidOnes() {
        val draft = OrderDraft("5")
        draft.addGuest(0)
        draft.add(product, small, setOf(12, 11), atTable = true)
        draft.add(product, small, setOf(11, 12), atTable = true)
        draft.add(product, small, setOf(11), atTable = false)
        // An empty option set is below the group's minimum of one and is dropped; so is the
        // stopped variant on the next line.
        draft.add(product, small, emptySet(), atTable = true)
        draft.add(product, stopped, setOf(11), atTable = true)
        // The first two adds merge into quantity 2 for guest 1; the one added with atTable = false
        // lands on a guest-null line.
        assertEquals(listOf(2 to 1, 1 to null), draft.lines.map { it.quantity to it.key.guest })
        // The variant name comes first, then the options in their group's order, whatever order
        // they were passed in.
        assertEquals("0.5 л · Сметана · Укроп", draft.lines[0].caption)
        // Taking 2 from a quantity of 2 removes the line.
        draft.change(draft.lines[0].key, -2)
        assertEquals(listOf(1 to null), draft.lines.map { it.quantity to it.key.guest })
    }

    @Test fun totalAddsOptionDeltasTimesQuantity() {
        val draft = OrderDraft()
        repeat(2) { draft.add(product, small, setOf(11), atTable = false) }
        draft.add(product, small, setOf(12), atTable = false)
        // 2 × (200 + 30) + (200 + 0) = 660; compareTo ignores the scale that equals would check.
        assertEquals(0, BigDecimal("660").compareTo(draft.total))
    }

    @Test fun snapshotRestoresTheDraftWithoutNotifying() {
        // An empty draft has nothing to snapshot.
        assertNull(OrderDraft().snapshot())
        val draft = OrderDraft("5")
        draft.addGuest(2)
        repeat(2) { draft.add(product, small, setOf(11), atTable = true) }
        draft.comment = "Без лука"
        draft.performer = 4
        var calls = 0
        // The listener counts calls, to show that restore does not fire it.
        val copy = OrderDraft("5") { calls++ }
        copy.restore(draft.snapshot()!!)
        assertEquals(draft.lines.toList(), copy.lines.toList())
        // After addGuest(2) the copy has three guests and the third one active.
        assertEquals(listOf("Без лука", 4L, 3, 3), listOf(copy.comment, copy.performer, copy.guestCount, copy.activeGuest))
        assertEquals(0, calls)
        // A malformed item makes restore fail and leaves the copy's earlier lines as they were.
        assertTrue(runCatching { copy.restore("""{"items": [{}]}""") }.isFailure)
        assertEquals(draft.lines.toList(), copy.lines.toList())
    }
}
