/*
 * Holds a string default: `toScala` escapes it for Scala source, while `toString` and `getValue`
 * only add quotes.
 */
package io.prophecy.libs

import org.apache.commons.lang3.StringEscapeUtils

case class FFStringDefaultVal(value: String) extends FFDefaultVal {
  override def toScala: String = s"""FFStringDefaultVal(\"${StringEscapeUtils.escapeJava(value)}\")"""

  override def toString: String = s"""\"${value}\""""

  override def getValue: String = s"""\"${value}\""""

}
