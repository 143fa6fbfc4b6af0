/*
 * Room row caching one catalog per host, employee and role, with categories and products stored as
 * JSON strings.
 */
package ru.ralvevex.pos

import androidx.room.Entity

@Entity(tableName = "catalog_snapshots", primaryKeys = ["host", "employeeId", "role"])
data class CatalogSnapshot(
    val host: String,
    val employeeId: Long,
    val role: String,
    val syncedAt: Long,
    val categoriesJson: String,
    val productsJson: String,
)
