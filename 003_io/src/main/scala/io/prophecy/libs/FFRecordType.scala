/*
 * Wraps a record's start type string and prints it unchanged.
 */
package io.prophecy.libs

case class FFRecordType(startType: String) extends FFAST {
  override def toString: String =
    startType
}
