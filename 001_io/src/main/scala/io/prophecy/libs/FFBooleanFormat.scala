/*
 * Describes a boolean field that renders as "unsigned integer(1)". It reports -1 for size and
 * length and has no properties or type name.
 */
package io.prophecy.libs

case class FFBooleanFormat(name: FFTypeName) extends FFDataFormat {

  override def toScala: String = s"FFBooleanFormat(${name.toScala})"

  override def getSparkType: String = name.name

  override def getSize: String = "-1"

  override def getLength: String = "-1"

  override def toString: String = {
    "unsigned integer" + "(" + 1 + ")"
  }

  override def getPropertyValue(key: String): Option[Any] = None

  override def getTypeName(): String = null

}
