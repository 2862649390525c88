/*
 * Wraps a Long as a LITERAL; a pattern match can pull out lng.
 */
package io.prophecy.abinitio.xfr.parse

case class LONG_LITERAL(lng:    Long) extends LITERAL
