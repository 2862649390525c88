/*
 * Enumerates key generation kinds, with Option lookup by label and conversion back to the label
 * text.
 */
package org.apache.spark.sql.prophecy.util.fuzzy.enums

object GenKeysType extends Enumeration {

  type GenKeysType = Value
  val DOUBLE_METAPHONE = Value("doubleMetaphone")
  val SINGEL_METAPHONE = Value("singleMetaphone")
  val DIGIT_ONLY_REVERSE = Value("digit_only_reverse")

  /**
   * Labels mix camelCase and snake_case, so the exact form is required, e.g. "digit_only_reverse".
   */
  def fromString(value: String): Option[GenKeysType] = {
    GenKeysType.values.find(_.toString == value)
  }

  def toString(matchStyle: GenKeysType): String = matchStyle.toString

}
