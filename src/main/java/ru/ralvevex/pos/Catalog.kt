/*
 * Catalog value: a sync time plus category and product lists.
 */
package ru.ralvevex.pos

data class Catalog(val syncedAt: Long, val categories: List<Category>, val products: List<Product>)
