/*
 * Token the lexer emits for the exact keyword ascii; it holds no data.
 */
package io.prophecy.abinitio.dml

case class ASCII() extends SchemaToken
