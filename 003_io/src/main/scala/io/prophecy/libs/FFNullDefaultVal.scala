/*
 * Holds a NULL default with an optional payload, printed either as constructor source or as NULL
 * text.
 */
package io.prophecy.libs

import org.apache.commons.lang3.StringEscapeUtils

case class FFNullDefaultVal(value: Option[Any] = None) extends FFDefaultVal {
  override def toScala: String = value.fold("FFNullDefaultVal()") {
    // Strings get Java escaping and quotes; other payloads print as they are, so 5 gives Some(5).
    case v: String => "FFNullDefaultVal(Some(\"" + StringEscapeUtils.escapeJava(v) + "\"))"
    case v         => s"FFNullDefaultVal(Some($v))"
  }

  override def toString: String =
    value match {
      case None            => "NULL"
      case Some(v: String) => s"""NULL(\"${v}\")"""
      case Some(v)         => s"""NULL(${v})"""
    }

  override def getValue: String = ""

}
