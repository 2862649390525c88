/*
 * Describes a datetime field of a flat-file schema, with an optional Spark pattern and extra
 * properties. toScala emits Scala constructor source for it. toString emits a DML datetime
 * declaration whose pattern is converted with getAbinitioTimeFormatFromSparkDateTimeFormat. Unlike
 * the date case, extra properties never appear in the DML output.
 */
package io.prophecy.libs

import io.prophecy.abinitio.dml.AbInitioToSparkFunctionMapping.getAbinitioTimeFormatFromSparkDateTimeFormat
import org.apache.commons.lang3.StringEscapeUtils

case class FFDateTimeFormat(name: FFTypeName, format: Option[String], miscProperties: Map[String, Any] = Map()) extends FFDataFormat {

  override def toScala: String = {
    val formatScala = format.map(f => s"""Some("$f")""").getOrElse("None")
    // String values are Java-escaped and wrapped in quotes, and other values use their toString.
    val miscPropertiesScala = miscProperties
      .map(kv => s""""${kv._1}" -> ${kv._2 match { case v: String => "\"" + StringEscapeUtils.escapeJava(v) + "\""; case v => v }}""")
      .mkString(", ")
    s"""FFDateTimeFormat(${name.toScala}, ${formatScala}, Map($miscPropertiesScala))"""
  }

  override def getSparkType: String = name.name

  /**
   * The size is the pattern's character count, for example "yyyy-MM-dd HH:mm:ss" gives "19", and
   * it is "0" when there is no pattern.
   */
  override def getSize: String = format.getOrElse("").length.toString

  override def getLength: String = getSize

  override def toString: String = {
    // Only DateTimeType can be rendered, and any other name throws.
    if(name.name != "DateTimeType")
      throw new Exception(s"${name.name} not supported")

    val delimiter = name.delimiter
    // There are four cases: a pattern with a delimiter, a pattern alone, neither (giving
    // datetime(int)), or a delimiter alone, which is quoted as the argument.
    if (delimiter.isDefined && format.isDefined) {
      s"""datetime("${getAbinitioTimeFormatFromSparkDateTimeFormat(format.get)}")('${delimiter.get}')"""
    } else if (delimiter.isEmpty && format.isDefined) {
      s"""datetime("${getAbinitioTimeFormatFromSparkDateTimeFormat(format.get)}")"""
    } else if (delimiter.isEmpty && format.isEmpty) {
      "datetime(int)"
    } else {
      s"""datetime("${delimiter.get}")"""
    }

  }

  override def getPropertyValue(key: String): Option[Any] = miscProperties.get(key)

}
