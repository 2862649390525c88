/*
 * Token for the keyword date, which the lexer tries only after datetime fails.
 */
package io.prophecy.abinitio.dml

case class DATE() extends SchemaToken
