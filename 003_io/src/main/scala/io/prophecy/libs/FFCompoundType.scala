/*
 * Declares what compound schema nodes expose: an optional name and a Scala string.
 */
package io.prophecy.libs

trait FFCompoundType extends FFAST {
  def name: Option[String]
  def toScala:    String
}
