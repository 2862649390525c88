/*
 * Pairs a Spark type name with an optional delimiter. toScala emits constructor source with the
 * delimiter Java-escaped, and toString renders name(delimiter).
 */
package io.prophecy.libs

import org.apache.commons.lang3.StringEscapeUtils

case class FFTypeName(name: String, delimiter: Option[String]) extends FFAST {

  def toScala: String = {
    s"""FFTypeName("$name", ${delimiter.map(d => "Some(\"" + StringEscapeUtils.escapeJava(d) + "\")").getOrElse("None")})"""
  }

  override def toString: String = {
    name + "(" + delimiter.getOrElse("") + ")"
  }

}
