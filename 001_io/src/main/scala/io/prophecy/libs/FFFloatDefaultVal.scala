/*
 * Holds a float default value; its text and value are the float's string form, such as 1.5.
 */
package io.prophecy.libs

case class FFFloatDefaultVal(value: Float) extends FFDefaultVal {
  override def toScala: String = s"FFFloatDefaultVal(${value})"

  override def toString: String = value.toString

  override def getValue: String = value.toString
}
