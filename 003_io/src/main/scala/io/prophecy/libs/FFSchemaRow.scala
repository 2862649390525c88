/*
 * Declares what schema row nodes expose: a Scala string, a size and a length, all as strings.
 */
package io.prophecy.libs

trait FFSchemaRow extends FFAST {
  def toScala:   String
  def getSize:   String
  def getLength: String
}
