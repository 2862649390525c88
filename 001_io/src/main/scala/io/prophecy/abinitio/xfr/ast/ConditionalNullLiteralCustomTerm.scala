/*
 * A literal term that holds a value of any type and adds no members.
 */
package io.prophecy.abinitio.xfr.ast

case class ConditionalNullLiteralCustomTerm(value: Any) extends LiteralCustomTerm {}
