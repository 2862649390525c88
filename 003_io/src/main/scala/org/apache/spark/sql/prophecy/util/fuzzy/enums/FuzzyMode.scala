/*
 * Enumerates the purge and merge modes, with lookup from and back to their lowercase labels.
 */
package org.apache.spark.sql.prophecy.util.fuzzy.enums

object FuzzyMode extends Enumeration {

  type FuzzyMode = Value
  val PURGE = Value("purge")
  val MERGE = Value("merge")

  /**
   * Matching is case-sensitive, so "Merge" yields None.
   */
  def fromString(value: String): Option[FuzzyMode] = {
    FuzzyMode.values.find(_.toString == value)
  }

  def toString(fuzzyMode: FuzzyMode): String = fuzzyMode.toString
}
