/*
 * Holds a boolean default value, shown as true or false for both text and value.
 */
package io.prophecy.libs

case class FFBooleanDefaultVal(value: Boolean) extends FFDefaultVal {
  override def toScala: String = s"FFBooleanDefaultVal(${value})"

  override def toString: String = value.toString

  override def getValue: String = value.toString

}
