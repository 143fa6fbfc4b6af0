/*
 * Checks how a CatalogSnapshot, which holds categories and products as raw JSON strings, decodes
 * into the catalog the app shows. The helpers build a minimal product in category 3 with one
 * active variant and no option groups. Each test then overrides only the keys it is about, so that
 * key is the only reason a result differs. The tests cover what decoding drops, when a product
 * counts as available, and which photo links survive.
 */
package ru.ralvevex.pos

import java.math.BigDecimal
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CatalogStoreTest {
    private fun variant(id: Long, price: String = "150.00", active: Boolean = true, stopped: Boolean = false) =
        JSONObject().put("id", id).put("label", "0.5 л").put("price", price).put("is_active", active).put("is_stopped", stopped)

    private fun product(id: Long) = JSONObject().put("id", id).put("category", 3).put("name", "Борщ")
        .put("is_available", true).put("is_archived", false)
        .put("variants", JSONArray().put(variant(1))).put("modifier_groups", JSONArray())

    /**
     * Decodes with the host passed first, and relative photo paths resolve against that host, as
     * the photo test shows.
     */
    private fun decode(vararg products: JSONObject) = CatalogSnapshot(
        "cafe.tills.example", 1, "waiter", 7,
        """[{"id": 3, "name": "Супы", "is_active": true}]""", JSONArray(products.toList()).toString(),
    ).decode()

    /**
     * Inactive variant 2 disappears, while a stopped modifier stays with its stopped flag set.
     * BigDecimal equality includes scale, so 150.10 and 30.10 must decode with two decimal places.
     */
    @Test fun decodeDropsInactiveVariantsAndKeepsStoppedOptions() {
        val group = JSONObject().put("id", 9).put("name", "Соус").put("min_choices", 1).put("max_choices", 2)
            .put("modifiers", JSONArray().put(
                JSONObject().put("id", 11).put("name", "Сметана").put("price_delta", "30.10").put("is_stopped", true),
            ))
        val catalog = decode(product(5)
            .put("variants", JSONArray().put(variant(1, "150.10")).put(variant(2, active = false)))
            .put("modifier_groups", JSONArray().put(group)))
        assertEquals(listOf(Category(3, "Супы", true)), catalog.categories)
        val product = catalog.products.single()
        assertEquals(3L, product.category)
        assertEquals(listOf(Variant(1, "0.5 л", BigDecimal("150.10"), false)), product.variants)
        assertEquals(
            listOf(OptionGroup(9, "Соус", 1, 2, listOf(Option(11, "Сметана", BigDecimal("30.10"), true)))),
            product.groups,
        )
    }

    /**
     * Product 1 is the only one available. Each of the others breaks exactly one condition: not
     * available, archived, its only variant stopped, or its only variant inactive.
     */
    @Test fun productAvailableOnlyWhenListedUnarchivedWithAnOpenVariant() {
        val products = decode(
            product(1),
            product(2).put("is_available", false),
            product(3).put("is_archived", true),
            product(4).put("variants", JSONArray().put(variant(1, stopped = true))),
            product(5).put("variants", JSONArray().put(variant(1, active = false))),
        ).products
        assertEquals(listOf(true, false, false, false, false), products.map { it.available })
    }

    /**
     * A path starting with a slash joins the venue host over https, and an https link on the same
     * host is kept. Null, empty, protocol-relative and plain http values all become null.
     */
    @Test fun photosResolveAgainstTheVenueAndRefuseOthers() {
        val products = decode(
            product(1).put("thumbnail", "/media/t.jpg").put("image", "https://cafe.tills.example/media/p.jpg"),
            product(2).put("thumbnail", JSONObject.NULL).put("image", ""),
            product(3).put("thumbnail", "//evil.example/t.jpg").put("image", "http://cafe.tills.example/p.jpg"),
        ).products
        assertEquals(listOf("https://cafe.tills.example/media/t.jpg", null, null), products.map { it.thumbnail })
        assertEquals(listOf("https://cafe.tills.example/media/p.jpg", null, null), products.map { it.photo })
    }
}
