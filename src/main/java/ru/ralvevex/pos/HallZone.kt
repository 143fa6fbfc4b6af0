package ru.ralvevex.pos

/** One zone of the hall scheme: its tables, interior fixtures, and canvas size. */
data class HallZone(
  val name: String,
  val tables: List<HallPlace>,
  val interior: List<Fixture>,
  val width: Int,
  val height: Int,
)
