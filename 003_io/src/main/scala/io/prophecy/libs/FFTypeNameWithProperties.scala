/*
 * Holds a type name with an optional delimiter and extra properties, printed as Scala source or as
 * a property list.
 */
package io.prophecy.libs

case class FFTypeNameWithProperties(
  name:           String,
  delimiter:      Option[String],
  miscProperties: Map[String, Any] = Map("packed"    -> false)
) extends FFAST {

  def toScala: String = {
    val delimiterScala      = delimiter.map(f => s"""Some("$f")""").getOrElse("None")
    // Values are inserted without quotes, so a String value appears unquoted in the generated
    // source.
    val miscPropertiesScala = miscProperties.map(kv => s""""${kv._1}" -> ${kv._2}""").mkString(", ")
    s"""FFTypeNameWithProperties("$name", $delimiterScala, Map($miscPropertiesScala))"""
  }

  override def toString: String =
    miscProperties
      .filter {
        // A false flag is dropped and a true one prints as its bare key, so the default
        // packed=false prints as "".
        case (_, v: Boolean) => v
        case _ => true
      }
      .map {
        case (k, _v: Boolean) => s"$k"
        case (k, v: String)   => s"""$k="$v""""
        case (k, v)           => s"""$k=$v"""
      }
      .mkString(", ")
}
