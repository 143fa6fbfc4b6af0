package ru.ralvevex.pos

/**
 * A const Long, inlined at each use, compares with Long values directly.
 */
const val DRAFT_GUEST = -1L
