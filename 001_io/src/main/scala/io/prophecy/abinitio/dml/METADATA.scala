/*
 * Token the lexer emits for the keyword metadata; it holds no data.
 */
package io.prophecy.abinitio.dml

case class METADATA() extends SchemaToken
