/*
 * Enumerates match function kinds, jaro, levenshtein and key-only matching, with label lookup and
 * conversion back.
 */
package org.apache.spark.sql.prophecy.util.fuzzy.enums

object MatchFunctionType extends Enumeration {

  type MatchFunctionType = Value
  val JARO = Value("jaro")
  val NONE_KEY_MATCH_ONLY = Value("none_key_match_only")
  val LEVENSHTEIN = Value("levenshtein")

  /**
   * An unknown or differently cased label, such as "Jaro", gives None rather than an error.
   */
  def fromString(value: String): Option[MatchFunctionType] = {
    MatchFunctionType.values.find(_.toString == value)
  }

  def toString(matchStyle: MatchFunctionType): String = matchStyle.toString

}
