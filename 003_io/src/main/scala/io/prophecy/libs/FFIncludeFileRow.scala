/*
 * Wraps an included file path as a schema row, rendered as Scala source or as include text.
 */
package io.prophecy.libs

case class FFIncludeFileRow(filePath: String) extends FFSchemaRow {

  override def toScala: String =
    "FFIncludeFileRow(\"" + filePath + "\")"

  override def getSize: String = ???

  override def getLength: String = ???

  override def toString: String = "include \"" + filePath + "\";"

}
