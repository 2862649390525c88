/*
 * Enumerates field types, only address here; fromString matches the exact, case-sensitive label.
 */
package org.apache.spark.sql.prophecy.util.fuzzy.enums

object FieldType extends Enumeration {

  type FieldType = Value
  val ADDRESS = Value("address")

  def fromString(value: String): Option[FieldType] = {
    FieldType.values.find(_.toString == value)
  }

  def toString(matchStyle: FieldType): String = matchStyle.toString

}
