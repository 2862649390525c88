/*
 * Holds one named field with its data format and default value, and prints it as "format name ;"
 * or "format name = value ;". Form, size and length are all taken from the format.
 */
package io.prophecy.libs

case class FFSimpleSchemaRow(name: String,
                             format: FFDataFormat,
                             value: FFDefaultVal)
    extends FFSchemaRow {

  def toScala: String =
    s"""FFSimpleSchemaRow("${name}", ${format.toScala}, ${value.toScala})"""

  override def toString(): String = {
    val valueString = value match {
      // Only FFNoDefaultVal drops the " = value" part.
      case defaultValue: FFNoDefaultVal => " ;"
      case _                            => " = " + value.toString + " ;"
    }
    format.toString + " " + name + valueString
  }

  def getForm(): String = format.getForm()

  override def getSize: String = format.getSize

  override def getLength: String = format.getLength

}
