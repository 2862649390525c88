/*
 * Token the lexer emits for the keyword decimal; it holds no fields.
 */
package io.prophecy.abinitio.dml

case class DECIMAL() extends SchemaToken
