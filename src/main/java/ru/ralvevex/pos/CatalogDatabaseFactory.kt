package ru.ralvevex.pos

import android.app.Application

/**
 * Each call builds a new database; nothing is cached here.
 */
private class CatalogDatabaseFactory(private val app: Application) : () -> CatalogDatabase {
    override fun invoke(): CatalogDatabase = CatalogDatabase.build(app)
}
