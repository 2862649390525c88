/*
 * Wraps an Int as a LITERAL, kept distinct by type from LONG_LITERAL.
 */
package io.prophecy.abinitio.xfr.parse

case class INT_LITERAL(int:    Int) extends LITERAL
