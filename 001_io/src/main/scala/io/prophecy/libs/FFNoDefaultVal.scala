/*
 * Stands for the absence of a default value; its text and its value are both empty.
 */
package io.prophecy.libs

case class FFNoDefaultVal() extends FFDefaultVal {
  override def toScala: String = s"FFNoDefaultVal()"

  override def toString: String =
    ""

  override def getValue: String = ""
}
