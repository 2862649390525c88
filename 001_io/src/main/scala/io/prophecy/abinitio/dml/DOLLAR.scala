/*
 * Token the lexer emits for the dollar sign character; it has no fields.
 */
package io.prophecy.abinitio.dml

case class DOLLAR() extends SchemaToken
