/*
 * Enumerates single and double metaphone variants by lowercase name. fromString returns None for
 * any string other than exactly "single" or "double".
 */
package org.apache.spark.sql.prophecy.util.fuzzy.enums

object MetaphoneType extends Enumeration {
  type MetaphoneType = Value
  val SINGLE: MetaphoneType.Value = Value("single")
  val DOUBLE: MetaphoneType.Value = Value("double")

  def fromString(value: String): Option[MetaphoneType] = MetaphoneType.values.find(_.toString == value)

  def toString(metaphone: MetaphoneType): String = metaphone.toString

}
