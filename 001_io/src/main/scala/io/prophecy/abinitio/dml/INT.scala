/*
 * Token for int; it is typed as a LITERAL, and the lexer matches integer before it.
 */
package io.prophecy.abinitio.dml

case class INT() extends LITERAL
