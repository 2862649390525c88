/*
 * Fallback format that keeps a type name and an optional array size, reports size and length as
 * "-1", and has no properties.
 */
package io.prophecy.libs

case class FFUnknownFormat(name: FFTypeName, arraySizeInfo: Option[String]) extends FFDataFormat {
  override def toScala: String = s"FFUnknownFormat(${name.toScala}, ${arraySizeInfo.map(getStringWithQuotes)})"

  override def getSparkType: String = name.name

  override def getSize: String = "-1"

  override def getLength: String = "-1"

  override def toString: String = {
    // A name of "x" with size "10" prints as x[10].
    if (arraySizeInfo.isDefined) {
      s"${name.name}[${arraySizeInfo.getOrElse("")}]"
    } else {
      name.name
    }
  }

  override def getPropertyValue(key: String): Option[Any] = None
}
