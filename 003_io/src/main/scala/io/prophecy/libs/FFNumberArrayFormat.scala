/*
 * Models a numeric array field format whose extra flags are kept in miscProperties and read back
 * by getPropertyValue. toScala emits constructor source for the instance, and toString shows the
 * element number format followed by the bracketed array size.
 */
package io.prophecy.libs

case class FFNumberArrayFormat(name: FFTypeName,
                          precision: Option[Int],
                          scale: Option[Int],
                          arraySizeInfo: Option[String],
                          miscProperties: Map[String, Any] = Map("signReserved" -> false, "packed" -> false)) extends FFDataFormat {
  override def toScala: String = {
    val miscPropertiesScala = miscProperties
      .map {
        // Only String values get quotes, so ("packed", false) renders as "packed" -> false.
        case (key, value: String) => s""""$key" -> "$value""""
        case (key, value) => s""""$key" -> $value"""
      }
      .mkString(", ")
    s"FFNumberArrayFormat(${name.toScala}, $precision, $scale, ${arraySizeInfo.map(getStringWithQuotes)}, Map($miscPropertiesScala))"
  }

  override def getSize: String = "-1"

  override def getLength: String = "-1"

  override def getSparkType: String = name.name

  override def toString: String = {
    s"${new FFNumberFormat(name, precision, scale, miscProperties)}[${arraySizeInfo.getOrElse("")}]"
  }

  override def getPropertyValue(key: String): Option[Any] = {
    miscProperties.get(key)
  }
}
