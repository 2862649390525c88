/*
 * Enumerates four word frequency types, each named by a lowercase string; fromString turns such a
 * string back into its value, and toString does the reverse.
 */
package org.apache.spark.sql.prophecy.util.fuzzy

object WordFrequencyType extends Enumeration {
  type WordFrequencyType = Value

  val NONE: WordFrequencyType.Value = Value("none")
  val US_COMPANY: WordFrequencyType.Value = Value("us_company")
  val US_ADDRESS: WordFrequencyType.Value = Value("us_address")
  val NAME: WordFrequencyType.Value = Value("name")

  /**
   * The match is exact and case-sensitive, so "US_ADDRESS" or any unknown string gives None.
   */
  def fromString(value: String): Option[WordFrequencyType] = {
    values.find(_.toString == value)
  }

  def toString(matchStyle: WordFrequencyType): String = {
    matchStyle.toString
  }
}
