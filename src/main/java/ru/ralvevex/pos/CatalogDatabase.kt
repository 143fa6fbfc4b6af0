/*
 * Room database whose only table is catalog_snapshots, reached through CatalogDao; build opens the
 * pos-catalog.db file.
 */
package ru.ralvevex.pos

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

/**
 * Changing CatalogSnapshot columns requires raising this version and adding a migration, because
 * build sets neither.
 */
@Database(entities = [CatalogSnapshot::class], version = 1, exportSchema = true)
abstract class CatalogDatabase : RoomDatabase() {
    abstract fun catalog(): CatalogDao

    companion object {
        /**
         * Each call creates a new instance, and Room rejects queries on the main thread by
         * default.
         */
        fun build(context: Context): CatalogDatabase = Room.databaseBuilder(
            context,
            CatalogDatabase::class.java,
            "pos-catalog.db",
        ).build()
    }
}
