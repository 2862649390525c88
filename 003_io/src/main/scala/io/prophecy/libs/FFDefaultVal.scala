/*
 * Declares what default-value schema nodes expose: a Scala string and a value string.
 */
package io.prophecy.libs

trait FFDefaultVal extends FFAST {
  def toScala:  String
  def getValue: String
}
