/*
 * Models a named array of structs, printed either as Scala constructor source or as a name[size]
 * label.
 */
package io.prophecy.libs

case class FFStructArrayType(name1: String, arraySizeInfo: Option[String], typeName: Option[String] = None) extends FFCompoundType {
  override def name: Option[String] = Some(name1)

  def getStringWithQuotes(value: Any): Any =
    value match {
      case s: String => s""""$s""""
      case i: Int => i
    }

  def toScala: String = {
    // The size Option prints as Some("3") or None, and typeName is left out.
    s"""FFStructArrayType("$name1",${arraySizeInfo.map(getStringWithQuotes)})"""
  }
  override def toString: String = s"${name1}[${arraySizeInfo.getOrElse("")}]"
}
