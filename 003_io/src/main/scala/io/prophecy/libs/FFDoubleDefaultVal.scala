/*
 * Wraps a Double default: toScala renders FFDoubleDefaultVal(1.5), while getValue and toString
 * give 1.5.
 */
package io.prophecy.libs

case class FFDoubleDefaultVal(value: Double) extends FFDefaultVal {
  override def toScala: String = s"FFDoubleDefaultVal(${value})"
  override def toString(): String = value.toString
  override def getValue: String = value.toString

}
