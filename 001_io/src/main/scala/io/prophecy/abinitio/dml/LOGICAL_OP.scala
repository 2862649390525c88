/*
 * Carries the matched operator text, which the lexer limits to && or ||.
 */
package io.prophecy.abinitio.dml

case class LOGICAL_OP(op: String) extends SchemaToken
