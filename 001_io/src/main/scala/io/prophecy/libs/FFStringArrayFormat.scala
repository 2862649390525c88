/*
 * Describes an array of strings. toString builds an FFStringFormat whose StringType name keeps
 * this format's delimiter, with the same precision and the properties converted to strings. It
 * then appends the array size in brackets, or int when the size is unknown. The Spark type comes
 * straight from the given name, and size and length are always -1.
 */
package io.prophecy.libs

case class FFStringArrayFormat(
  name:           FFTypeName,
  precision:      Option[Int],
  arraySizeInfo:  Option[String],
  miscProperties: Map[String, Any] = Map("signReserved" -> false, "packed" -> false)
) extends FFDataFormat {
  override def toScala: String = {
    val miscPropertiesScala = miscProperties
      .map(kv =>
        s""""${kv._1}" -> ${if (kv._2.isInstanceOf[String])
          "\"" + kv._2 + "\""
        else
          kv._2}"""
      )
      .mkString(", ")
    // arraySizeInfo is passed through getStringWithQuotes inside the Option, so the generated code
    // receives either None or Some wrapping a quoted string.
    s"""FFStringArrayFormat(${name.toScala}, ${precision}, ${arraySizeInfo.map(getStringWithQuotes)}, Map($miscPropertiesScala))"""
  }

  override def getSparkType: String = name.name

  override def getSize: String = "-1"

  override def getLength: String = "-1"

  override def getPropertyValue(key: String): Option[Any] = None

  override def toString: String = {
    val stringPart = new FFStringFormat(
      FFTypeName("StringType", name.delimiter),
      precision,
      if (miscProperties.isEmpty)
        None
      else
        Some(
          miscProperties.map(e => (e._1, e._2.toString))
        )
    )

    stringPart.toString + "[" + arraySizeInfo.getOrElse("int") + "]"
  }

  override def getTypeName(): String = null

}
