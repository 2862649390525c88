/*
 * Wraps a String as a LITERAL, telling it apart by type from IDENTIFIER.
 */
package io.prophecy.abinitio.xfr.parse

case class STRING_LITERAL(str:  String) extends LITERAL
