/*
 * Enumerates three word match levels, each named by a lowercase string, and converts between names
 * and values.
 */
package org.apache.spark.sql.prophecy.util.fuzzy

object WordMatchLevel extends Enumeration {
  type WordMatchLevel = Value

  val NONE: WordMatchLevel.Value = Value("none")
  val CHARACTER: WordMatchLevel.Value = Value("character")
  val CHARACTER_NO_SPACE: WordMatchLevel.Value = Value("character_no_space")

  /**
   * Only an exact, case-sensitive name matches; "Character" gives None.
   */
  def fromString(value: String): Option[WordMatchLevel] = {
    values.find(_.toString == value)
  }

  def toString(matchStyle: WordMatchLevel): String = {
    matchStyle.toString
  }
}
