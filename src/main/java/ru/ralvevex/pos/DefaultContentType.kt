/*
 * Supplies a content-type function that gives null for every item.
 */
package ru.ralvevex.pos

private object DefaultContentType : (Any?) -> Nothing? { override fun invoke(it: Any?) = null }
