/*
 * Describes a date field of a flat-file schema, with an optional Spark date pattern and free-form
 * extra properties. toScala writes the value back out as Scala constructor source. getSparkType
 * and getSize report the type name and the pattern length. toString renders a DML date
 * declaration, converting the Spark pattern with getAbinitioTimeFormatFromSparkDateTimeFormat.
 */
package io.prophecy.libs

import io.prophecy.abinitio.dml.AbInitioToSparkFunctionMapping.getAbinitioTimeFormatFromSparkDateTimeFormat

case class FFDateFormat(name: FFTypeName,
                        format: Option[String],
                        miscProperties: Map[String, Any] = Map()
                       ) extends FFDataFormat {

  override def toScala: String = {
    val formatScala = format
      .map(f => s"""Some("$f")""")
      .getOrElse("None")
    val miscPropertiesScala = miscProperties
      .map(kv => s""""${kv._1}" -> ${kv._2}""")
        .mkString(", ")
    s"""FFDateFormat(${name.toScala}, ${formatScala}, Map($miscPropertiesScala))"""
  }

  override def getSparkType: String = name.name

  /**
   * For example, Some("yyyy-MM-dd") gives "10", and None gives "0".
   */
  override def getSize: String = {
    format.getOrElse("")
      .length
      .toString
  }

  override def getLength: String = getSize

  override def toString: String = {
    // Only DateType can be rendered, and any other name throws.
    if(name.name != "DateType")
      throw new Exception(s"${name.name} is not supported")

    // Renders every property except "packed" through FFTypeNameWithProperties with an empty name.
    // A non-empty result is appended after a comma.
    var extraPropPart = FFTypeNameWithProperties(
      name = "",
      delimiter = None,
      miscProperties = miscProperties.filterNot( _._1 == "packed")
    ).toString

    if(extraPropPart.nonEmpty) {
      extraPropPart = s", ${extraPropPart}"
    }

    val delimiter = name.delimiter

    // A delimiter with no format puts the delimiter itself inside the quotes.
    if (delimiter.isDefined && format.isDefined) {
      s"""date("${getAbinitioTimeFormatFromSparkDateTimeFormat(format.get)}"${extraPropPart})('${delimiter.get}')"""
    } else if (delimiter.isEmpty && format.isDefined) {
      s"""date("${getAbinitioTimeFormatFromSparkDateTimeFormat(format.get)}"${extraPropPart})"""
    } else if (delimiter.isEmpty && format.isEmpty) {
      "date(int)"
    } else {
      s"""date("${delimiter.get}"${extraPropPart})"""
    }

  }

  override def getPropertyValue(key: String): Option[Any] = miscProperties.get(key)

}
