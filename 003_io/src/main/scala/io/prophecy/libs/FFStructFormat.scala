/*
 * Struct field format whose size comes from precision, or "-1" when precision is absent, whose
 * length is fixed at "1", and which has no properties.
 */
package io.prophecy.libs

case class FFStructFormat(name: FFTypeName, precision: Option[Int]) extends FFDataFormat {
  override def toScala: String = s"FFStructFormat(${name.toScala}, ${precision.toString})"

  override def getSparkType: String = name.name

  override def getSize: String = precision.getOrElse(-1).toString

  override def getLength: String = "1"

  override def toString: String = super.toString

  override def getPropertyValue(key: String): Option[Any] = None
}
