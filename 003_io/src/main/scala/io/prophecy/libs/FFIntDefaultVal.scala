/*
 * Wraps an Int default: toScala renders FFIntDefaultVal(7), while getValue and toString give 7.
 */
package io.prophecy.libs

case class FFIntDefaultVal(value: Int) extends FFDefaultVal {
  override def toScala: String = s"FFIntDefaultVal(${value})"
  override def toString(): String = value.toString
  override def getValue: String = value.toString
}
