package ru.ralvevex.pos

/** A group of options; [min] and [max] bound how many of them are picked. */
data class OptionGroup(
  val id: Long,
  val name: String,
  val min: Int,
  val max: Int,
  val options: List<Option>,
)
