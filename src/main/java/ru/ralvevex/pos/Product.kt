package ru.ralvevex.pos

// A menu product with its variants and option groups.
data class Product(
    val id: Long, val category: Long, val name: String, val description: String,
    val thumbnail: String?, val photo: String?, val available: Boolean,
    val variants: List<Variant>, val groups: List<OptionGroup>,
)
