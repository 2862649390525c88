/*
 * Models a named struct type, printed either as Scala constructor source or as its bare name.
 */
package io.prophecy.libs

case class FFStructType(name1: String, typeName: Option[String] = None) extends FFCompoundType {
  override def name: Option[String] = Some(name1)
  def toScala:          String = s"""FFStructType("$name1")"""
  override def toString: String = name1
}
