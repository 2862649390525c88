/*
 * Token the lexer emits for the plus character; it holds no fields.
 */
package io.prophecy.abinitio.dml

case class PLUS() extends SchemaToken
