/*
 * Models a union type; toScala throws when name is None.
 */
package io.prophecy.libs

case class FFUnionType(name: Option[String] = None) extends FFCompoundType {
  def toScala:          String = s"""FFUnionType(Some("${name.get}"))"""
  override def toString: String = name.getOrElse("")
}
