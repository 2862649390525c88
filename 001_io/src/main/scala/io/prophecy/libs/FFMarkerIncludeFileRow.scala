/*
 * Marks the start or end of an included file within a schema. It renders as include_start or
 * include_end, followed by the quoted path and a semicolon.
 */
package io.prophecy.libs

case class FFMarkerIncludeFileRow(filePath: String, isStart: Boolean = true) extends FFSchemaRow {
  override def toScala: String = s"""FFMarkerIncludeFileRow("${filePath}", ${isStart})"""

  def getSize: String = ???

  def getLength: String = ???

  override def toString: String = {
    if (isStart) {
      s"include_start ${"\"" + filePath + "\""};"
    } else {
      s"include_end ${"\"" + filePath + "\""};"
    }

  }
}
