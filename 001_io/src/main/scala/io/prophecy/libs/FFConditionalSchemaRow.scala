/*
 * Wraps a schema row with a condition and renders it as an if block. When the trimmed condition is
 * exactly else, it renders as an else block instead.
 */
package io.prophecy.libs

case class FFConditionalSchemaRow(condition: String, schemaRow: FFSchemaRow) extends FFSchemaRow {
  /**
   * The condition sits inside triple quotes so that double quotes within it survive in the
   * generated Scala.
   */
  override def toScala: String = s"""FFConditionalSchemaRow(\"\"\"$condition\"\"\", ${schemaRow.toScala})"""

  override def toString: String = {
    condition.trim match {
      case "else" =>
        s"""else
         |  ${schemaRow.toString}
         |""".stripMargin
      case _ =>
        s"""
         |if (${condition})
         |  ${schemaRow.toString}
         |""".stripMargin
    }
  }

  override def getSize: String = ???

  override def getLength: String = ???

}
