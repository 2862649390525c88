/*
 * Prints plain schema rows one per line and takes size and length from the first row alone, so an
 * empty list throws.
 */
package io.prophecy.libs

case class FFSimpleSchemaList(rows: Seq[FFSimpleSchemaRow]) extends FFSchemaRow {

  def toScala: Nothing =
    throw new Exception("toScala method not implemented")

  override def toString(): String =
    rows.map(row => row.toString).mkString("\n")

  override def getSize: String = {
    rows.head.getSize
  }

  override def getLength: String = {
    rows.head.getLength
  }

}
