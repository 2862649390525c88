/*
 * Token the lexer emits for the keyword ieee; it holds no data.
 */
package io.prophecy.abinitio.dml

case class IEEE() extends SchemaToken
