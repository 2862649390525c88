/*
 * Enumerates five match styles, each keyed by a lowercase string name, with lookup from that name
 * and rendering back to it.
 */
package org.apache.spark.sql.prophecy.util.fuzzy.enums

object MatchStyle extends Enumeration {
  type MatchStyle = Value
  val CUSTOM: MatchStyle.Value  = Value("custom")
  val EXACT: MatchStyle.Value   = Value("exact")
  val ADDRESS: MatchStyle.Value = Value("address")
  val NAME: MatchStyle.Value    = Value("name")
  val PHONE: MatchStyle.Value   = Value("phone")

  /**
   * The match is exact and case-sensitive, so "Exact" or " exact" gives None rather than EXACT.
   */
  def fromString(value: String): Option[MatchStyle] =
    MatchStyle.values.find(_.toString == value)

  def toString(matchStyle: MatchStyle): String = matchStyle.toString
}
