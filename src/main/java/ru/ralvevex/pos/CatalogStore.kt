package ru.ralvevex.pos

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import org.json.JSONArray
import org.json.JSONObject

/** Iterates a [JSONArray], mapping each object element without index bookkeeping. */
private inline fun <T> JSONArray.rows(read: (JSONObject) -> T): List<T> =
    (0 until length()).map { getJSONObject(it).let(read) }

/** Resolves a catalog image path against the venue origin: blank or "null" → absent,
 *  and any URL the venue doesn't own is rejected. */
fun catalogPhoto(host: String, value: String): String? {
    // org.json's optString turns a JSON null into the text "null", so that is treated as a missing
    // path, like a blank one.
    if (value.isBlank() || value == "null") return null
    val absolute = "https://$host/".toHttpUrlOrNull()?.resolve(value)?.toString()
    return absolute?.takeIf { Venue.allowed(host, it) }
}

/** Decode the snapshot's stored JSON parts into a renderable [Catalog]. */
fun CatalogSnapshot.decode(): Catalog {
    // getLong, getString and getBoolean throw on a missing or mistyped key, so one malformed row
    // fails the whole decode.
    val categories = JSONArray(categoriesJson).rows {
        Category(id = it.getLong("id"), name = it.getString("name"), active = it.getBoolean("is_active"))
    }
    val products = JSONArray(productsJson).rows { p ->
        val variants = p.getJSONArray("variants").rows { v ->
            // An inactive variant is dropped entirely.
            if (!v.getBoolean("is_active")) return@rows null
            Variant(
                id = v.getLong("id"),
                label = v.getString("label"),
                price = v.getString("price").toBigDecimal(), // exact decimal string — never a double
                stopped = v.getBoolean("is_stopped"),
            )
        }.filterNotNull()
        // Unlike variants, stopped options are kept here, and only their stopped flag marks them.
        val groups = p.getJSONArray("modifier_groups").rows { g ->
            val options = g.getJSONArray("modifiers").rows { m ->
                Option(
                    id = m.getLong("id"),
                    name = m.getString("name"),
                    delta = m.getString("price_delta").toBigDecimal(),
                    stopped = m.getBoolean("is_stopped"),
                )
            }
            OptionGroup(
                id = g.getLong("id"),
                name = g.getString("name"),
                min = g.getInt("min_choices"),
                max = g.getInt("max_choices"),
                options = options,
            )
        }
        Product(
            id = p.getLong("id"),
            category = p.getLong("category"),
            name = p.getString("name"),
            description = if (p.isNull("description")) "" else p.optString("description"),
            thumbnail = catalogPhoto(host, p.optString("thumbnail", "")),
            photo = catalogPhoto(host, p.optString("image", "")),
            // Available only if listed, not archived, and at least one variant isn't stopped.
            available = p.getBoolean("is_available") && !p.getBoolean("is_archived") &&
                variants.any { !it.stopped },
            variants = variants,
            groups = groups,
        )
    }
    return Catalog(syncedAt = syncedAt, categories = categories, products = products)
}
