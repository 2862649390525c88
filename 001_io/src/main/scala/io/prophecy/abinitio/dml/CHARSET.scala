/*
 * Token the lexer emits for the keyword charset; it carries nothing.
 */
package io.prophecy.abinitio.dml

case class CHARSET() extends SchemaToken
