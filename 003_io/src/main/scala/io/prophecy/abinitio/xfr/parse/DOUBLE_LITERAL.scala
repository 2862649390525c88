/*
 * Wraps a Double as a LITERAL; case-class equality compares the stored value.
 */
package io.prophecy.abinitio.xfr.parse

case class DOUBLE_LITERAL(dub:  Double) extends LITERAL
