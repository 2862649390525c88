/*
 * A literal term that holds a single-precision float and adds no behaviour.
 */
package io.prophecy.abinitio.xfr.ast

case class FloatLiteralCustomTerm(value: Float) extends LiteralCustomTerm {}
