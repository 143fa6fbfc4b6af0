/*
 * Room DAO over cached catalog snapshots, keyed by host, employee and role.
 */
package ru.ralvevex.pos

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao interface CatalogDao {
    /**
     * REPLACE overwrites the row with the same host, employeeId and role, so only the latest
     * snapshot remains.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun save(snapshot: CatalogSnapshot)

    /**
     * Returns null when no row matches; at most one can, since these columns form the primary key.
     */
    @Query("select * from catalog_snapshots where host = :host and employeeId = :employeeId and role = :role limit 1")
    fun read(host: String, employeeId: Long, role: String): CatalogSnapshot?
}
