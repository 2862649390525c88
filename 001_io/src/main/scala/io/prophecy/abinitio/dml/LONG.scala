/*
 * Token the lexer emits for the keyword long; it is typed as a LITERAL.
 */
package io.prophecy.abinitio.dml

case class LONG() extends LITERAL
